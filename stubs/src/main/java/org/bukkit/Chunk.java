package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** Stand-in for a Bukkit chunk: 16x16 blocks of the stand-in world. */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    volatile boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Ignores generate and always loads, unlike Bukkit.
     */
    public boolean load(boolean generate) {
        loaded = true;
        return true;
    }

    /** Asks the server to unload this chunk on its next tick; off the main thread it throws, as a server does. */
    public boolean unload() {
        if (Thread.currentThread() != Bukkit.server.mainThread) {
            throw new IllegalStateException("Asynchronous chunk unload");
        }
        world.unloadRequests.add(this);
        return true;
    }

    public Entity[] getEntities() {
        return world.entities.stream().filter(e -> contains(e.getLocation())).toArray(Entity[]::new);
    }

    public BlockState[] getTileEntities() {
        return world.tileEntities.stream().filter(t -> contains(t.getLocation())).toArray(BlockState[]::new);
    }

    private boolean contains(Location location) {
        return location.getBlockX() >> 4 == x && location.getBlockZ() >> 4 == z;
    }
}
