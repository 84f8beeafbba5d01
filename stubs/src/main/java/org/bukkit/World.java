package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Stand-in for a Bukkit world: chunks, entities (players included) and tile entities. */
public class World {

    private final String name;
    private final Map<String, Chunk> chunks = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    final List<BlockState> tileEntities = new CopyOnWriteArrayList<>();
    final Queue<Chunk> unloadRequests = new ConcurrentLinkedQueue<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The same chunk object for the same coordinates, not loaded by this call. */
    public Chunk getChunkAt(int x, int z) {
        // Bukkit loads the chunk here; this stub only makes the object.
        return chunks.computeIfAbsent(x + "," + z, key -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    public List<Player> getPlayers() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }
}
