/*
 * A plain stand-in for the BungeeCord proxy, the host that loads aQueue. It is not the proxy, which
 * is not served here: it does the host's part and no more, with the API's own classes wherever
 * they exist. The plug-ins in plugins/ are loaded by the API's PluginManager, the servers are the
 * names on the command line (the first is where joining players land), and players are typed in:
 *   join NAME [PERMISSION...]   as NAME COMMAND [ARGS...]   connect NAME SERVER   end
 * Any other line is a console command. Scheduled tasks run on this same thread, between lines.
 * Run it with the API on the class path and the plug-in's classes off it:
 *   java -cp API-CLASSPATH StandInProxy.java lobby survival
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {CommandSender.class}, new Person("console", null));
    /**
     * Only isLogCommands is answered, always false; any other ProxyConfig getter throws here,
     * whereas the proxy returns its configured values.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ProxyConfig.class}, (self, method, args) -> method.getName().equals("isLogCommands") ? false : objectMethod(self, method, args));
    private final PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy(args);
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {e.printStackTrace();}
            lines.add("end");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long wait = proxy.tasks.stream().mapToLong(task -> task.due).min().orElse(Long.MAX_VALUE) - System.currentTimeMillis();
            String line = lines.poll(Math.max(0, wait), TimeUnit.MILLISECONDS);
            try {if (line != null) proxy.type(line.trim());}
            catch (RuntimeException e) {System.out.println("Could not run '" + line + "': " + e);}
            proxy.runDueTasks();
        }
    }

    private StandInProxy(String[] serverNames) {
        for (String name : serverNames) {
            servers.put(name, (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServerInfo.class},
                    (self, method, args) -> method.getName().equals("getName") || method.getName().equals("toString") ? name : objectMethod(self, method, args)));
        }
        pluginManager = new PluginManager(this);
    }

    private void type(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "":
                return;
            case "join":
                Person person = new Person(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length)));
                ProxiedPlayer player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, person);
                players.put(words[1], player);
                // A joining player is placed on the first server with no login or
                // ServerConnectEvent fired, unlike BungeeCord, which fires them as a player joins.
                person.moveTo(servers.values().iterator().next());
                return;
            case "as":
                if (!players.containsKey(words[1])) {System.out.println("No player " + words[1]); return;}
                dispatch(players.get(words[1]), line.split("\\s+", 3)[2]);
                return;
            case "connect":
                if (!players.containsKey(words[1]) || !servers.containsKey(words[2])) {System.out.println("No player " + words[1] + " or server " + words[2]); return;}
                players.get(words[1]).connect(servers.get(words[2]));
                return;
            case "end":
                for (Plugin plugin : pluginManager.getPlugins()) {
                    logger.info("Disabling plugin " + plugin.getDescription().getName());
                    plugin.onDisable();
                }
                System.exit(0);
            default:
                dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine)) System.out.println("Unknown command: " + commandLine);
    }

    private void runDueTasks() {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due > System.currentTimeMillis()) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(task);
            // Tasks run here on the main thread between typed lines, so a task never runs
            // alongside a command, unlike BungeeCord, which runs scheduled tasks on its own thread
            // pool.
            try {task.task.run();}
            catch (Throwable t) {logger.log(Level.WARNING, "Task " + task.id + " encountered an exception", t);}
        }
    }

    /** Answers Object's own methods on a stand-in object; any other method is not stood in for. */
    private static Object objectMethod(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            default: throw new UnsupportedOperationException(method.getName());
        }
    }

    /** A player, or with no permission set the console, which has them all. Messages are printed. */
    private class Person implements InvocationHandler {
        private final String name;
        private final Set<String> permissions;
        private ServerInfo server;

        Person(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    String text = args[0] instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) args[0])
                            : args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toPlainText() : String.valueOf(args[0]);
                    // Messages are printed as plain text with colour codes stripped, not sent to a
                    // client.
                    System.out.println("[" + name + "] " + ChatColor.stripColor(text));
                    return null;
                case "getServer":
                    if (server == null) return null;
                    ServerInfo info = server;
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Server.class},
                            (connection, serverMethod, serverArgs) -> serverMethod.getName().equals("getInfo") ? info : objectMethod(connection, serverMethod, serverArgs));
                case "connect":
                    if (args.length == 1 && args[0] instanceof ServerInfo) {
                        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent((ProxiedPlayer) self, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN));
                        // The player moves as soon as the event returns, with no server connection
                        // made, unlike BungeeCord, which connects asynchronously after the event.
                        if (!event.isCancelled() && event.getTarget() != server) moveTo(event.getTarget());
                        return null;
                    }
                default:
                    return objectMethod(self, method, args);
            }
        }

        void moveTo(ServerInfo target) {
            server = target;
            System.out.println(name + " is now on " + target.getName());
        }
    }

    /** Runs each task on the typed lines' thread, first after its delay, then every period. */
    private class Scheduler implements TaskScheduler {
        private int lastId;

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(++lastId, owner, task, System.currentTimeMillis() + unit.toMillis(delay), unit.toMillis(period));
            tasks.add(scheduled);
            return scheduled;
        }

        /**
         * The one-shot schedule throws here, unlike BungeeCord, where it runs the task once after
         * the delay; runAsync and every cancel by id or plug-in throw too.
         */
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {throw new UnsupportedOperationException();}
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) {throw new UnsupportedOperationException();}
        @Override public void cancel(int id) {throw new UnsupportedOperationException();}
        @Override public void cancel(ScheduledTask task) {throw new UnsupportedOperationException();}
        @Override public int cancel(Plugin plugin) {throw new UnsupportedOperationException();}
        @Override public Unsafe unsafe() {throw new UnsupportedOperationException();}
    }

    private class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private long due;
        private final long period;

        Task(int id, Plugin owner, Runnable task, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.task = task;
            this.due = due;
            this.period = period;
        }

        @Override public int getId() {return id;}
        @Override public Plugin getOwner() {return owner;}
        @Override public Runnable getTask() {return task;}
        @Override public void cancel() {tasks.remove(this);}
    }

    // What the plug-in and the PluginManager call.
    @Override public Logger getLogger() {return logger;}
    @Override public Collection<ProxiedPlayer> getPlayers() {return Collections.unmodifiableCollection(players.values());}
    @Override public ProxiedPlayer getPlayer(String name) {return players.get(name);}
    @Override public Map<String, ServerInfo> getServers() {return Collections.unmodifiableMap(servers);}
    @Override public ServerInfo getServerInfo(String name) {return servers.get(name);}
    @Override public PluginManager getPluginManager() {return pluginManager;}
    @Override public CommandSender getConsole() {return console;}
    @Override public File getPluginsFolder() {return new File("plugins");}
    @Override public TaskScheduler getScheduler() {return scheduler;}
    /**
     * No command is ever disabled here, whereas the proxy returns those listed in its
     * configuration.
     */
    @Override public Collection<String> getDisabledCommands() {return Collections.emptySet();}
    @Override public ProxyConfig getConfig() {return config;}

    // The rest of the proxy is not stood in for.
    @Override public String getName() {throw new UnsupportedOperationException();}
    @Override public String getVersion() {throw new UnsupportedOperationException();}
    @Override public String getTranslation(String name, Object... args) {throw new UnsupportedOperationException();}
    /**
     * Looking up a player by UUID throws here, unlike the proxy, which returns the online player
     * or null.
     */
    @Override public ProxiedPlayer getPlayer(UUID uuid) {throw new UnsupportedOperationException();}
    @Override public ConfigurationAdapter getConfigurationAdapter() {throw new UnsupportedOperationException();}
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) {throw new UnsupportedOperationException();}
    @Override public ReconnectHandler getReconnectHandler() {throw new UnsupportedOperationException();}
    @Override public void setReconnectHandler(ReconnectHandler handler) {throw new UnsupportedOperationException();}
    @Override public void stop() {throw new UnsupportedOperationException();}
    @Override public void stop(String reason) {throw new UnsupportedOperationException();}
    @Override public void registerChannel(String channel) {throw new UnsupportedOperationException();}
    @Override public void unregisterChannel(String channel) {throw new UnsupportedOperationException();}
    @Override public Collection<String> getChannels() {throw new UnsupportedOperationException();}
    @Override public String getGameVersion() {throw new UnsupportedOperationException();}
    @Override public int getProtocolVersion() {throw new UnsupportedOperationException();}
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {throw new UnsupportedOperationException();}
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {throw new UnsupportedOperationException();}
    @Override public int getOnlineCount() {throw new UnsupportedOperationException();}
    @Override public void broadcast(String message) {throw new UnsupportedOperationException();}
    @Override public void broadcast(BaseComponent... message) {throw new UnsupportedOperationException();}
    @Override public void broadcast(BaseComponent message) {throw new UnsupportedOperationException();}
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) {throw new UnsupportedOperationException();}
    @Override public Title createTitle() {throw new UnsupportedOperationException();}
    @Override public Unsafe unsafe() {throw new UnsupportedOperationException();}
}
