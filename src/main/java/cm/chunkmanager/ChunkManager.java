/*
 * Preloads chunks around moving players on a Bukkit server, unloads them once no player is near,
 * and reports server load to admins. Each player move queues every unloaded chunk within the
 * current radius into chunkQueue and marks it in chunksToKeepLoaded. A per-tick task hands up to
 * maxChunksToLoad queued chunks to main-thread tasks that load them and stamp them in chunkCache.
 * A 100-tick task unloads marked chunks with no player within 3 chunks, a 600-tick task drops old
 * cache stamps, and a 200-tick task moves the radius by one from the tick-time average that a
 * per-tick task keeps. Five admin-only commands show status, reload config, force an unload pass,
 * request garbage collection and summarize entities per world.
 */
package cm.chunkmanager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import org.bstats.bukkit.Metrics;

/**
 * One instance serves as plugin, event listener, command executor and tab completer, so onEnable
 * registers this same object for each role.
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter {

    /**
     * FIFO of chunks waiting to be loaded; preloadChunksAround and onChunkUnload add to it and
     * only the loader task polls it. The contains() check in preloadChunksAround scans the whole
     * queue.
     */
    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    /**
     * Chunks queued by this plugin and later unloaded by it; membership is what makes
     * onChunkUnload requeue a chunk and what the unloader task and optimizeChunks scan.
     */
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();
    /**
     * Insertion-ordered map from chunk to the millisecond it was loaded or seen unloading.
     * removeEldestEntry runs after each put and drops the oldest entry once size exceeds
     * maxCacheSize, so with a limit of 2 a third put evicts the first-inserted chunk, and with a
     * limit of 0 every put is evicted at once.
     */
    private final Map<Chunk, Long> chunkCache = new LinkedHashMap<Chunk, Long>() {
        protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
            return size() > maxCacheSize;
        }
    };
    /**
     * At most two decimals, for example 12.3456 prints as 12.35 and 3.0 prints as 3.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * In milliseconds, because the cleaner compares it against differences of
     * System.currentTimeMillis.
     */
    private int cacheExpirationTime;
    /**
     * Caps chunks handed to the main thread per loader run; zero or below means nothing is ever
     * loaded.
     */
    private int maxChunksToLoad;
    /**
     * Starts from config and is then changed by adjustSettingsBasedOnPerformance; a reload resets
     * it to the configured value.
     */
    private int dynamicRadius;
    private int maxCacheSize;
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Seeded at 50.0, so the first performance checks fall in neither branch of
     * adjustSettingsBasedOnPerformance and the radius stays put until the average drifts.
     */
    private double averageTickTime = 50.0;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, then values are read before any task
        // starts, because every task reads these fields.
        saveDefaultConfig();
        loadConfigValues();
        getServer().getPluginManager().registerEvents(this, this);
        // If a command is not declared for the plugin, getCommand returns null and requireNonNull
        // makes enabling fail.
        Objects.requireNonNull(getCommand("chunkstatus")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkstatus")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunkreload")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkreload")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("optimizechunks")).setExecutor(this);
        Objects.requireNonNull(getCommand("optimizechunks")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunkgc")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunkgc")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("chunksummary")).setExecutor(this);
        Objects.requireNonNull(getCommand("chunksummary")).setTabCompleter(this);
        // Every task starts after a delay of at least one tick, so none runs before onEnable
        // returns.
        startChunkLoaderTask();
        startChunkUnloaderTask();
        startCacheCleanerTask();
        startTickTimeUpdater();
        startPerformanceMonitor();
        int pluginId = 0; // bStats plugin id placeholder
        new Metrics(this, pluginId);
    }

    private void loadConfigValues() {
        FileConfiguration config = getConfig();
        this.cacheExpirationTime = config.getInt("cache-expiration-time");
        this.maxChunksToLoad = config.getInt("max-chunks-to-load");
        this.dynamicRadius = config.getInt("chunk-loading-radius");
        this.maxCacheSize = config.getInt("max-cache-size");
        // Level.parse accepts a level name such as INFO or an integer string and throws on
        // anything else; a missing key makes requireNonNull throw, so enable or reload fails.
        getLogger().setLevel(Level.parse(Objects.requireNonNull(config.getString("logging-level"))));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("chunkstatus")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                displayChunkInfo(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("chunkreload")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                reloadConfigValues(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("optimizechunks")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                optimizeChunks(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("chunkgc")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                runChunkGC(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            }
            return true;
        } else if (command.getName().equalsIgnoreCase("chunksummary")) {
            if (sender.hasPermission("chunkmanager.admin")) {
                generateChunkSummary(sender);
            } else {
                sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            }
            return true;
        }
        return false;
    }

    private void reloadConfigValues(CommandSender sender) {
        // reloadConfig must come first so loadConfigValues reads the fresh file; it also resets
        // dynamicRadius, undoing any change made by the performance monitor.
        reloadConfig();
        loadConfigValues();
        sender.sendMessage(ChatColor.GREEN + "ChunkManager configuration reloaded.");
        getLogger().info("ChunkManager configuration reloaded.");
    }

    private void displayChunkInfo(CommandSender sender) {
        int queueSize = chunkQueue.size();
        int loadedChunksSize = chunksToKeepLoaded.size();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int totalLoadedChunks = getTotalLoadedChunks();
        // These locals shadow the fields of the same name but hold the same values through the
        // getters.
        double averageTickTime = getAverageTickTime();
        MemoryUsage memoryUsage = getMemoryUsage();
        int dynamicRadius = getDynamicRadius();
        sender.sendMessage(ChatColor.GOLD + "----- " + ChatColor.AQUA + "ChunkManager Info" + ChatColor.GOLD + " -----");
        sender.sendMessage(ChatColor.YELLOW + "Chunks in queue: " + ChatColor.GREEN + queueSize);
        sender.sendMessage(ChatColor.YELLOW + "Chunks kept loaded: " + ChatColor.GREEN + loadedChunksSize);
        sender.sendMessage(ChatColor.YELLOW + "Online players: " + ChatColor.GREEN + onlinePlayers);
        sender.sendMessage(ChatColor.YELLOW + "Total loaded chunks: " + ChatColor.GREEN + totalLoadedChunks);
        sender.sendMessage(ChatColor.YELLOW + "Average server tick time: " + ChatColor.GREEN + df.format(averageTickTime) + " ms");
        // Bytes divided by 1024 twice give MB, for example 536870912 bytes shows as 512.
        sender.sendMessage(ChatColor.YELLOW + "Heap memory usage: " + ChatColor.GREEN + df.format(memoryUsage.getUsed() / 1024.0 / 1024.0) + " MB");
        sender.sendMessage(ChatColor.YELLOW + "Non-heap memory usage: " + ChatColor.GREEN + df.format(getNonHeapMemoryUsage().getUsed() / 1024.0 / 1024.0) + " MB");
        sender.sendMessage(ChatColor.YELLOW + "Dynamic radius: " + ChatColor.GREEN + dynamicRadius);
        sender.sendMessage(ChatColor.GOLD + "---------------------------------");
    }

    private int getTotalLoadedChunks() {
        // Counts loaded chunks across all worlds; queued chunks count only once loaded.
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    private double getAverageTickTime() {
        return averageTickTime;
    }

    private MemoryUsage getMemoryUsage() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        return memoryMXBean.getHeapMemoryUsage();
    }

    private MemoryUsage getNonHeapMemoryUsage() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        return memoryMXBean.getNonHeapMemoryUsage();
    }

    private void startTickTimeUpdater() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Runs every tick, so this is the wall time between runs, about 50 ms at full
                // speed. The average weights it by 1/20: from 50.0, a 70 ms gap gives
                // (50*19+70)/20 = 51.0.
                long timeSpent = currentTime - lastTickTime;
                // Moving average over roughly the last 20 ticks
                averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
                lastTickTime = currentTime;
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Also fires when a player only turns their head, and each call rescans the whole square
        // around the player.
        preloadChunksAround(event.getPlayer().getLocation());
    }

    /**
     * Walks a (2r+1) by (2r+1) square of chunk coordinates, so radius 3 covers 49 chunks. Shifting
     * a block coordinate right by 4 gives its chunk coordinate and floors negatives, so block -1
     * maps to chunk -1.
     */
    private void preloadChunksAround(Location location) {
        int radius = getDynamicRadius();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                Chunk chunk = Objects.requireNonNull(location.getWorld()).getChunkAt((location.getBlockX() >> 4) + x, (location.getBlockZ() >> 4) + z);
                // Both collections are updated together so a chunk is queued once. A chunk that is
                // already loaded or tracked instead loses its cache stamp, marking it as in use
                // again.
                if (!chunk.isLoaded() && !chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
                    chunkQueue.add(chunk);
                    chunksToKeepLoaded.add(chunk);
                } else if (chunkCache.containsKey(chunk)) {
                    chunkCache.remove(chunk);
                }
            }
        }
    }

    private int getDynamicRadius() {
        return dynamicRadius;
    }

    /**
     * chunksLoaded counts chunks scheduled, not loads that succeed. Each scheduled load runs as
     * its own main-thread task, and isLoaded is checked again there because the chunk may have
     * loaded in the meantime.
     */
    private void startChunkLoaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                int chunksLoaded = 0;
                while (chunksLoaded < maxChunksToLoad && !chunkQueue.isEmpty()) {
                    Chunk chunk = chunkQueue.poll();
                    if (chunk != null) {
                        Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                            try {
                                if (!chunk.isLoaded()) {
                                    // Passing true allows a chunk that doesn't exist yet to be
                                    // generated.
                                    chunk.load(true);
                                    // Only chunks this task loaded get a stamp; a failed load is
                                    // logged and the chunk is not requeued.
                                    chunkCache.put(chunk, System.currentTimeMillis());
                                }
                            } catch (Exception e) {
                                getLogger().severe("Failed to load chunk: " + chunk + ", error: " + e.getMessage());
                            }
                        });
                        chunksLoaded++;
                    }
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Every 100 ticks, iterates a snapshot copy so removing from chunksToKeepLoaded inside the
     * loop cannot disturb the iteration. Only players in the chunk's own world can keep it loaded,
     * and a tracked chunk that is not loaded is left in the set.
     */
    private void startChunkUnloaderTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<Chunk> loadedChunks = new HashSet<>(chunksToKeepLoaded);
                for (Chunk chunk : loadedChunks) {
                    boolean shouldUnload = true;
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }
                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            chunk.unload();
                            // Removal comes only after unload() returns without throwing, so a
                            // failed unload is retried on the next pass.
                            chunksToKeepLoaded.remove(chunk);
                        } catch (Exception e) {
                            getLogger().severe("Failed to unload chunk: " + chunk + ", error: " + e.getMessage());
                        }
                    }
                }
            }
        }.runTaskTimer(this, 100L, 100L);
    }

    /**
     * Every 600 ticks, drops stamps older than cacheExpirationTime ms: with 60000, a stamp from 61
     * s ago goes and one from 59 s ago stays. Removing a stamp does not unload anything.
     */
    private void startCacheCleanerTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                chunkCache.entrySet().removeIf(entry -> currentTime - entry.getValue() > cacheExpirationTime);
            }
        }.runTaskTimer(this, 600L, 600L);
    }

    /**
     * Reach is a fixed 3 chunks on each axis, independent of dynamicRadius: a player in chunk
     * (10,10) keeps chunks 7 through 13 on both axes, a 7 by 7 square. Chunks preloaded farther
     * out are therefore unloaded by the next unload pass.
     */
    private boolean isChunkNearby(Chunk chunk, Location location) {
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;

        int deltaX = chunk.getX() - chunkX;
        int deltaZ = chunk.getZ() - chunkZ;

        return deltaX >= -3 && deltaX <= 3 && deltaZ >= -3 && deltaZ <= 3;
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (chunksToKeepLoaded.contains(event.getChunk())) {
            chunksToKeepLoaded.remove(event.getChunk());
            chunkQueue.add(event.getChunk());
        } else if (!chunkCache.containsKey(event.getChunk())) {
            chunkCache.put(event.getChunk(), System.currentTimeMillis());
        }
    }

    /**
     * Every 200 ticks, one radius adjustment.
     */
    private void startPerformanceMonitor() {
        new BukkitRunnable() {
            @Override
            public void run() {
                adjustSettingsBasedOnPerformance();
            }
        }.runTaskTimer(this, 200L, 200L);
    }

    /**
     * Shrinks the radius by one when the average tick exceeds 50 ms or heap use exceeds 75
     * percent, but not below 3; grows it by one when the tick is under 40 ms and heap under 60
     * percent, but not above 6. For example 45 ms with 50 percent heap changes nothing. A
     * configured radius above 6 can only shrink, and one below 3 can only grow.
     */
    private void adjustSettingsBasedOnPerformance() {
        double currentTickTime = getAverageTickTime();
        // Used heap as a percentage of the maximum heap. For example, 36 MB used of 48 MB gives 75.
        double memoryUsage = getMemoryUsage().getUsed() * 100.0 / getMemoryUsage().getMax();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        if (currentTickTime > 50 || memoryUsage > 75) {
            if (dynamicRadius > 3) {
                dynamicRadius--;
                getLogger().info("Reducing chunk loading radius to " + dynamicRadius + " due to high load.");
            }
        } else if (currentTickTime < 40 && memoryUsage < 60) {
            if (dynamicRadius < 6) {
                dynamicRadius++;
                getLogger().info("Increasing chunk loading radius to " + dynamicRadius + " due to low load.");
            }
        }
    }

    /**
     * Runs the unloader task's pass once on the main thread and reports the number unloaded, with
     * heap in absolute MB rather than the percentage used by adjustSettingsBasedOnPerformance.
     */
    private void optimizeChunks(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                int unloadedChunks = 0;
                Set<Chunk> loadedChunks = new HashSet<>(chunksToKeepLoaded);
                for (Chunk chunk : loadedChunks) {
                    boolean shouldUnload = true;
                    for (Player player : chunk.getWorld().getPlayers()) {
                        if (isChunkNearby(chunk, player.getLocation())) {
                            shouldUnload = false;
                            break;
                        }
                    }
                    if (shouldUnload && chunk.isLoaded()) {
                        try {
                            chunk.unload();
                            unloadedChunks++;
                            chunksToKeepLoaded.remove(chunk);
                        } catch (Exception e) {
                            getLogger().severe("Failed to unload chunk: " + chunk + ", error: " + e.getMessage());
                        }
                    }
                }
                double memoryUsage = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                double averageTickTime = getAverageTickTime();
                sender.sendMessage(ChatColor.GOLD + "----- " + ChatColor.AQUA + "Chunk Optimization" + ChatColor.GOLD + " -----");
                sender.sendMessage(ChatColor.YELLOW + "Unloaded chunks: " + ChatColor.GREEN + unloadedChunks);
                sender.sendMessage(ChatColor.YELLOW + "Current heap memory usage: " + ChatColor.GREEN + df.format(memoryUsage) + " MB");
                sender.sendMessage(ChatColor.YELLOW + "Current average tick time: " + ChatColor.GREEN + df.format(averageTickTime) + " ms");
                sender.sendMessage(ChatColor.GOLD + "---------------------------------");
                getLogger().info("Chunk optimization complete. Unloaded chunks: " + unloadedChunks + ", Heap memory usage: " + df.format(memoryUsage) + " MB, Average tick time: " + df.format(averageTickTime) + " ms");
            }
        }.runTask(this);
    }

    /**
     * Measures heap on an async task before requesting collection, then reports from the main
     * thread. Math.abs shows a heap that grew as a positive amount, so 400 MB before and 420 MB
     * after reports 20 freed.
     */
    private void runChunkGC(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                double beforeGC = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                System.gc();
                Bukkit.getScheduler().runTask(ChunkManager.this, () -> {
                    // Read inside the main-thread task, so this reflects the heap when that task
                    // runs, not right after System.gc returns.
                    double afterGC = getMemoryUsage().getUsed() / 1024.0 / 1024.0;
                    double freedMemory = Math.abs(beforeGC - afterGC);
                    sender.sendMessage(ChatColor.GOLD + "----- " + ChatColor.AQUA + "Garbage Collection" + ChatColor.GOLD + " -----");
                    sender.sendMessage(ChatColor.YELLOW + "Memory before GC: " + ChatColor.GREEN + df.format(beforeGC) + " MB");
                    sender.sendMessage(ChatColor.YELLOW + "Memory after GC: " + ChatColor.GREEN + df.format(afterGC) + " MB");
                    sender.sendMessage(ChatColor.YELLOW + "Freed memory: " + ChatColor.GREEN + df.format(freedMemory) + " MB");
                    sender.sendMessage(ChatColor.GOLD + "---------------------------------");
                    getLogger().info("Garbage collection triggered. Memory before GC: " + df.format(beforeGC) + " MB, Memory after GC: " + df.format(afterGC) + " MB, Freed memory: " + df.format(freedMemory) + " MB");
                });
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Counts per world the loaded chunks, the chunks holding at least one entity or tile entity,
     * and totals of each. The whole text goes out as one message from a second main-thread task.
     */
    private void generateChunkSummary(CommandSender sender) {
        new BukkitRunnable() {
            @Override
            public void run() {
                StringBuilder summary = new StringBuilder();
                summary.append(ChatColor.GOLD).append("----- ").append(ChatColor.AQUA).append("Chunk Summary").append(ChatColor.GOLD).append(" -----\n");


                for (World world : Bukkit.getWorlds()) {
                    summary.append(ChatColor.DARK_AQUA).append("World: ").append(ChatColor.GREEN).append(world.getName()).append("\n");
                    int loadedChunks = world.getLoadedChunks().length;
                    int totalEntities = 0;
                    int totalTileEntities = 0;
                    int activeChunks = 0;
                    List<Chunk> chunks = Arrays.asList(world.getLoadedChunks());

                    for (Chunk chunk : chunks) {
                        totalEntities += chunk.getEntities().length;
                        int tileEntityCount = chunk.getTileEntities().length;
                        totalTileEntities += tileEntityCount;

                        if (chunk.getEntities().length > 0 || tileEntityCount > 0) {
                            activeChunks++;
                        }
                    }

                    summary.append(ChatColor.YELLOW).append("Loaded Chunks: ").append(ChatColor.GREEN).append(loadedChunks).append("\n");
                    summary.append(ChatColor.YELLOW).append("Active Chunks: ").append(ChatColor.GREEN).append(activeChunks).append("\n");
                    summary.append(ChatColor.YELLOW).append("Total Entities: ").append(ChatColor.GREEN).append(totalEntities).append("\n");
                    summary.append(ChatColor.YELLOW).append("Total Tile Entities: ").append(ChatColor.GREEN).append(totalTileEntities).append("\n");
                    summary.append("\n");
                }

                summary.append(ChatColor.GOLD).append("---------------------------------");

                String summaryMessage = summary.toString();
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        sender.sendMessage(summaryMessage);
                        getLogger().info("Chunk summary generated.");
                    }
                }.runTask(ChunkManager.this);
            }
        }.runTask(this);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

}
