/*
 * Unlike a Bukkit server, which runs its own tick loop, this one ticks only when tick() is called,
 * either by a test or by main's loop every 50 ms.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for a Bukkit server, which no registry here serves. It loads the plugins in plugins/,
 * ticks 20 times a second, holds one world named world, and runs console lines from standard
 * input: plugin commands, and verbs that play the players and the world (see README).
 */
public class Server {

    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;
    /** The thread that made the server and ticks it. */
    final Thread mainThread = Thread.currentThread();

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private final BukkitScheduler scheduler = new BukkitScheduler() {
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return runTaskTimer(plugin, task, 1, 0);
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay), period);
            tasks.add(scheduled);
            return scheduled;
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
            Task scheduled = new Task(plugin, task, 0, 0);
            new Thread(scheduled::run).start();
            return scheduled;
        }
    };

    /** A task that runs at tick, then every period ticks when period is above 0. */
    private record Task(Plugin plugin, Runnable runnable, long tick, long period) implements BukkitTask {
        private void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Task of " + plugin.getDescription().getName() + " failed", e);
            }
        }
    }

    /** A server on folder, which logs and prints what senders are sent to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.currentTimeMillis();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.plugins.forEach(server::disable);
                    System.exit(0);
                }
                try {
                    server.console(line);
                } catch (RuntimeException e) {
                    System.out.println("Could not run '" + line + "': " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, start + 50 - System.currentTimeMillis()));
        }
    }

    public void loadPlugins() throws IOException {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
        }
    }

    /** Creates the plugin that the loader's plugin.yml names and enables it; on an error it stays disabled. */
    public void load(ClassLoader loader) {
        JavaPlugin plugin = null;
        try {
            plugin = JavaPlugin.load(this, loader, new File(folder, "plugins"));
            plugins.add(plugin);
            plugin.setEnabled(true);
            LOG.info("Enabled " + plugin.getDescription().getName() + " " + plugin.getDescription().getVersion());
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling a plugin", e);
            if (plugin != null) {
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** One tick: the chunk unloads asked for since the last tick, then the tasks that are due, in order. */
    public void tick() {
        currentTick++;
        for (Chunk chunk; (chunk = world.unloadRequests.poll()) != null; ) {
            if (chunk.isLoaded()) {
                pluginManager.callEvent(new ChunkUnloadEvent(chunk));
                chunk.loaded = false;
            }
        }
        for (Task task : tasks) {
            if (task.tick <= currentTick) {
                tasks.remove(task);
                if (task.period > 0) {
                    tasks.add(new Task(task.plugin, task.runnable, currentTick + task.period, task.period));
                }
                task.run();
            }
        }
    }

    /** Runs one console line: a verb that plays a player or the world, or a command as the console. */
    public void console(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> world.entities.add(new Player(words[1], words.length > 2 && words[2].equals("op"), new Location(world, 0, 0), out));
            case "move" -> {
                Player player = player(words[1]);
                pluginManager.callEvent(new PlayerMoveEvent(player));
                player.teleport(location(words, 2));
            }
            case "as" -> dispatch(player(words[1]), line.split(" ", 3)[2]);
            case "spawn" -> {
                if (words[1].equals("tile")) {
                    world.tileEntities.add(new BlockState(location(words, 2)));
                } else {
                    world.entities.add(new Entity(location(words, 2)));
                }
            }
            case "unload" -> world.getChunkAt(Integer.parseInt(words[1]), Integer.parseInt(words[2])).unload();
            case "tab" -> out.println(tabComplete(line.substring(4)));
            default -> dispatch(console, line);
        }
    }

    private Player player(String name) {
        return world.getPlayers().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow();
    }

    private Location location(String[] words, int index) {
        return new Location(world, Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]));
    }

    private Command command(String label) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(label) != null) {
                return plugin.getCommand(label);
            }
        }
        return null;
    }

    /**
     * Bukkit checks any permission declared for the command in plugin.yml before running it; this
     * checks none, so only the executor's own hasPermission calls can refuse a sender.
     */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // On false, Bukkit sends the usage with <command> replaced by the label, and nothing
            // when the usage is empty; here the usage text is sent unchanged.
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage());
            }
        } catch (Throwable e) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            LOG.log(Level.SEVERE, "Exception executing command '" + line + "'", e);
        }
    }

    /** The command's completions for line or, where it gives null, the online players' names that begin with the last word. */
    private List<String> tabComplete(String line) {
        String[] words = line.split(" ", -1);
        Command command = command(words[0]);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> completions = command.getTabCompleter().onTabComplete(console, command, words[0], args);
        if (completions != null) {
            return completions;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return world.getPlayers().stream().map(Player::getName).filter(name -> name.toLowerCase().startsWith(last)).toList();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return world.getPlayers();
    }

    public List<World> getWorlds() {
        return List.of(world);
    }
}
