package org.bukkit.event.world;

import org.bukkit.Chunk;

/** Stand-in for the event fired as the server unloads a chunk. */
public class ChunkUnloadEvent {

    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
