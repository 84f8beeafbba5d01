/*
 * Runs the org.bukkit Server on a temporary folder, loading ChunkManager through this test's class
 * loader, then feeds it console lines and ticks it by hand. The server's output, its log records
 * and the players' messages all go to one buffer. run clears that buffer before each line, so it
 * returns only that line's output. tickUntil keeps ticking until an answer printed on a later tick
 * or from another thread appears. Chunk counts are read straight from the server's single world,
 * and setConfig edits the config.yml the plugin wrote so that a later chunkreload picks up the
 * change.
 */
package cm.chunkmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives ChunkManager as the stand-in server from stubs/ loads it, through console lines and ticks. */
class ChunkManagerTest {

    @TempDir
    Path dir;
    /**
     * Shared by the server, the root log handler and every player; the stream autoflushes on
     * println, so toString sees each line as soon as it is printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;
    private Path config;

    private void start(Path folder) {
        // A new Server takes over Bukkit.server and replaces the root logger's handlers, so after
        // a second start, as in the first test, only the newest server answers through Bukkit.
        server = new Server(folder.toFile(), new PrintStream(out, true));
        server.load(ChunkManager.class.getClassLoader());
        config = folder.resolve("plugins/ChunkManager/config.yml");
    }

    /** Runs a console line and returns what it printed. */
    private String run(String line) {
        out.reset();
        server.console(line);
        return out.toString();
    }

    /** Ticks until text is printed, for answers that come on a later tick or from another thread. */
    private String tickUntil(String text) throws InterruptedException {
        // At most 100 ticks with 10 ms sleeps, about a second, so a missing answer ends the wait
        // and the caller's assertion shows the whole output instead of hanging; the buffer is not
        // cleared here, so text printed by the preceding run also counts.
        for (int i = 0; i < 100 && !out.toString().contains(text); i++) {
            server.tick();
            Thread.sleep(10);
        }
        return out.toString();
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    private int loadedChunks() {
        return server.getWorlds().get(0).getLoadedChunks().length;
    }

    private void setConfig(String key, Object value) throws IOException {
        // Rewrites the rest of every line that matches the key followed by ': ', so
        // chunk-loading-radius: 3 becomes chunk-loading-radius: 5; the value is written with its
        // toString.
        Files.writeString(config, Files.readString(config).replaceAll(key + ": .*", key + ": " + value));
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), "no '" + part + "' in:\n" + text);
        }
    }

    /**
     * The first start finds no config and must write the bundled /config.yml unchanged; the second
     * starts on a folder whose config already says radius 5, which must survive enabling and be
     * the radius in use.
     */
    @Test
    void enablingWritesTheConfigOnceAndTheCommandsAnswer() throws Exception {
        start(dir.resolve("fresh"));
        assertEquals(new String(ChunkManager.class.getResourceAsStream("/config.yml").readAllBytes()), Files.readString(config));
        // Each pair is a command and a phrase its answer must contain; the answer may come on a
        // later tick or from another thread, hence tickUntil after run.
        for (List<String> answer : List.of(List.of("chunkstatus", "ChunkManager Info"), List.of("chunkreload", "configuration reloaded"),
                List.of("optimizechunks", "Chunk Optimization"), List.of("chunkgc", "Garbage Collection"), List.of("chunksummary", "Chunk Summary"))) {
            run(answer.get(0));
            assertContains(tickUntil(answer.get(1)), answer.get(1));
        }

        Path kept = dir.resolve("kept/plugins/ChunkManager/config.yml");
        Files.createDirectories(kept.getParent());
        Files.writeString(kept, Files.readString(config).replace("chunk-loading-radius: 3", "chunk-loading-radius: 5"));
        start(dir.resolve("kept"));
        assertContains(Files.readString(kept), "chunk-loading-radius: 5");
        assertContains(run("chunkstatus"), "Dynamic radius: 5");
    }

    /**
     * p has moved from chunk (0, 0) to (1, 0); after two ticks the test expects 10 chunks loaded,
     * 29 still queued and 49 kept, the 7x7 square that radius 3 gives (2 * 3 + 1 = 7).
     */
    @Test
    void chunkStatusReportsTheState() {
        start(dir);
        run("join p op");
        run("join q");
        run("move p 16 0");
        tick(2);
        assertContains(run("chunkstatus"), "Chunks in queue: 29", "Chunks kept loaded: 49", "Online players: 2", "Total loaded chunks: 10", "Dynamic radius: 3");
    }

    @Test
    void chunkReloadAppliesTheFileAndFailsOnAnUnknownLoggingLevel() throws IOException {
        start(dir);
        setConfig("chunk-loading-radius", 5);
        assertContains(run("chunkreload"), "ChunkManager configuration reloaded.");
        assertContains(run("chunkstatus"), "Dynamic radius: 5");

        // A level name the plugin does not know must make chunkreload throw, which the server's
        // dispatch turns into its internal error line, and the success message must not follow.
        setConfig("logging-level", "LOUD");
        String failed = run("chunkreload");
        assertContains(failed, "An internal error occurred");
        assertFalse(failed.contains("configuration reloaded"), failed);
    }

    @Test
    void optimizeChunksUnloadsTrackedChunksFarFromPlayers() throws InterruptedException {
        start(dir);
        run("join p op");
        // Queues the 7x7 chunks around chunk (0, 0), where p stood; p then stands in chunk (4, 0).
        run("move p 64 0");
        tick(6);
        assertEquals(49, loadedChunks());
        run("optimizechunks");
        // Columns -3 to 0 lie more than 3 chunks from p's column 4, giving 4 x 7 = 28 unloaded
        // chunks; columns 1 to 3 stay, giving 3 x 7 = 21.
        assertContains(tickUntil("Current average tick time"), "Unloaded chunks: 28");
        // The server carries out unload requests at the start of its next tick, so the count only
        // drops after this tick.
        tick(1);
        assertEquals(21, loadedChunks());
    }

    @Test
    void chunkGcReportsMemoryBeforeAfterAndFreed() throws InterruptedException {
        start(dir);
        run("chunkgc");
        String report = tickUntil("Freed memory");
        assertTrue(report.matches("(?s).*Memory before GC: [\\d.,]+ MB\n.*Memory after GC: [\\d.,]+ MB\n.*Freed memory: [\\d.,]+ MB\n.*"), report);
    }

    @Test
    void chunkSummaryCountsChunksEntitiesAndTileEntities() throws InterruptedException {
        start(dir);
        run("join p op");
        // Loads the 49 chunks around chunk (0, 0); p then stands in chunk (1, 0).
        run("move p 16 0");
        run("spawn entity 20 0");
        run("spawn entity -20 0");
        run("spawn tile 40 40");
        run("spawn entity 1000 0");
        tick(6);
        run("chunksummary");
        // p and the entity at 20 stand in chunk (1, 0), the one at -20 in chunk (-2, 0) because
        // -20 >> 4 is -2, and the tile at 40, 40 in chunk (2, 2); the entity at 1000 is in chunk
        // (62, 0), outside the 49. That gives 3 entities and 3 chunks holding something.
        assertContains(tickUntil("Total Tile Entities"), "World: world", "Loaded Chunks: 49", "Active Chunks: 3", "Total Entities: 3", "Total Tile Entities: 1");
    }

    @Test
    void aPlayerWhoIsNotAnOpIsRefusedAndTheCommandDoesNotRun() throws IOException {
        start(dir);
        run("join q");
        setConfig("chunk-loading-radius", 5);
        // q is not an op, so its hasPermission is false and the refusal prints after 'q: '; the
        // radius staying at 3 shows that the reload never ran.
        assertEquals("q: You do not have permission to use this command.", run("as q chunkreload").trim());
        assertContains(run("chunkstatus"), "Dynamic radius: 3");
    }

    @Test
    void chunksAroundAMovedPlayerLoadAndAreUnloadedOnceItHasGone() {
        start(dir);
        run("join p op");
        run("move p 16 0");
        tick(2);
        assertEquals(10, loadedChunks());
        tick(4);
        assertEquals(49, loadedChunks());
        // Chunk 100 along x, far beyond the radius, so every chunk around the old spot has to be
        // gone within 100 ticks.
        run("move p 1600 0");
        tick(100);
        assertEquals(0, loadedChunks());
    }

    @Test
    void aTrackedChunkThatTheServerUnloadsIsLoadedAgain() {
        start(dir);
        run("join p op");
        run("move p 16 0");
        tick(6);
        // The unload is only queued: the next tick drops the chunk, leaving 48, and one tick later
        // ChunkManager has loaded it again.
        run("unload 0 0");
        tick(1);
        assertEquals(48, loadedChunks());
        tick(1);
        assertEquals(49, loadedChunks());
    }

    @Test
    void quickTicksAndALowHeapRaiseTheRadiusByOneUpToSix() throws IOException {
        start(dir);
        // Over 75 MB used, but a small share of the heap.
        byte[] used = new byte[100 << 20];
        tick(200);
        assertContains(run("chunkstatus"), "Dynamic radius: 4");
        // Reading used after the ticks keeps the array reachable, so the collector cannot free it
        // while the radius is being judged.
        assertEquals(100 << 20, used.length);

        setConfig("chunk-loading-radius", 6);
        run("chunkreload");
        tick(200);
        assertContains(run("chunkstatus"), "Dynamic radius: 6");
    }

    @Test
    void commandsCompleteOnlinePlayerNames() {
        start(dir);
        run("join alice");
        run("join bob");
        // Only names that start with a are listed, so bob is left out; the list prints in its
        // toString form.
        assertEquals("[alice]", run("tab chunkstatus a").trim());
    }
}
