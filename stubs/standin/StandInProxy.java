// Stand-in of the BungeeCord proxy, for trying and testing the MaintenancePlus plug-in; it is not
// the proxy. It loads the plug-ins in one folder with the API's own PluginManager, keeps players
// that exist only here, and reads console lines from standard input (see main).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy extends ProxyServer {

    /** The maximum player count that a server-list ping reports. */
    private static final int MAX_PLAYERS = 100;

    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Each player's host, kept across connections; the port changes with each connection. */
    private final Map<String, String> hosts = new LinkedHashMap<>();
    private int connections;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final CommandSender console = answer(CommandSender.class, "CONSOLE", (m, a) -> switch (m) {
        case "getName" -> "CONSOLE";
        case "hasPermission" -> true;
        case "sendMessage" -> show("CONSOLE", a[a.length - 1]);
        default -> unsupported(m);
    });
    private final ProxyConfig config = answer(ProxyConfig.class, "config",
            (m, a) -> m.equals("isLogCommands") ? false : unsupported(m));
    private final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder, String... serverNames) {
        this.pluginsFolder = pluginsFolder;
        for (String name : serverNames)
            servers.put(name, answer(ServerInfo.class, name, (m, a) -> m.equals("getName") ? name : unsupported(m)));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r)
                        + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // One JVM may hold several stand-ins (one a test); the API keeps the first as its instance.
        if (getInstance() == null)
            setInstance(this);
        pluginManager = new PluginManager(this);
    }

    /** Loads and enables the plug-ins of the plugins folder, as the proxy does at start. */
    public void start() {
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Disables the plug-ins, as the proxy does when it stops. */
    public void end() {
        synchronized (scheduler) {
            pluginManager.getPlugins().forEach(Plugin::onDisable);
        }
    }

    /** Runs one console line: join, chat, ping, tab, or a console command. */
    public void line(String line) {
        String[] words = line.trim().split("\\s+");
        synchronized (scheduler) {
            switch (words[0]) {
                case "join" -> join(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length)));
                case "chat" -> {
                    String command = line.trim().split("\\s+", 3)[2];
                    if (!command.startsWith("/") || !pluginManager.dispatchCommand(players.get(words[1]).self, command.substring(1)))
                        print("[" + words[1] + "] Unknown command: " + command);
                }
                case "ping" -> ping();
                case "tab" -> {
                    List<String> suggestions = new ArrayList<>();
                    pluginManager.dispatchCommand(console, line.substring(line.indexOf("tab") + 4), suggestions);
                    print("Suggestions: " + String.join(" ", suggestions));
                }
                default -> {
                    if (!pluginManager.dispatchCommand(console, line.trim()))
                        print("Unknown command: " + words[0]);
                }
            }
        }
    }

    /** Every line printed so far: what players and the console were sent, the proxy's own lines and logs. */
    public List<String> printed() { return printed; }

    private void join(String name, String serverName, Set<String> permissions) {
        ServerInfo target = servers.get(serverName);
        if (target == null) {
            print("Unknown server: " + serverName);
            return;
        }
        Player player = players.get(name);
        if (player == null) {
            player = new Player(name, permissions, new InetSocketAddress(
                    hosts.computeIfAbsent(name, n -> "127.0.0." + (hosts.size() + 1)), 40000 + connections++));
            players.put(name, player);
            print(name + " joined the proxy");
        }
        player.self.connect(target);
    }

    private Object connect(Player player, ServerInfo target) {
        // The proxy completes a connection after its event, so one that a listener starts meanwhile
        // gives the player no server yet.
        boolean joining = player.server == null;
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player.self, target,
                joining ? ServerConnectEvent.Reason.JOIN_PROXY : ServerConnectEvent.Reason.PLUGIN, null));
        if (!event.isCancelled()) {
            player.server = event.getTarget();
            print(player.name + " is now on " + player.server.getName());
        } else if (joining && players.get(player.name) == player) {
            // The proxy fails a join that is cancelled without a disconnect, and drops the player.
            players.remove(player.name);
            throw new IllegalStateException("Cancelled ServerConnectEvent with no server or disconnect.");
        }
        return null;
    }

    private Object disconnect(Player player, Object reason) {
        players.remove(player.name);
        print(player.name + " was disconnected: " + text(reason));
        return null;
    }

    private void ping() {
        ServerPing response = new ServerPing(new ServerPing.Protocol(getName(), 0),
                new ServerPing.Players(MAX_PLAYERS, getOnlineCount(), null), new TextComponent("A stand-in proxy"), null);
        pluginManager.callEvent(new ProxyPingEvent(null, response, (event, error) -> print("MOTD: "
                + event.getResponse().getDescriptionComponent().toPlainText() + " | Players: "
                + event.getResponse().getPlayers().getOnline() + "/" + event.getResponse().getPlayers().getMax())));
    }

    private Object show(String who, Object message) {
        print("[" + who + "] " + text(message));
        return null;
    }

    private static String text(Object message) {
        return ChatColor.stripColor(message instanceof BaseComponent[] parts ? BaseComponent.toLegacyText(parts)
                : message instanceof BaseComponent part ? part.toLegacyText() : String.valueOf(message));
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private final class Player {
        final String name;
        final ProxiedPlayer self;
        ServerInfo server;

        Player(String name, Set<String> permissions, SocketAddress address) {
            this.name = name;
            this.self = answer(ProxiedPlayer.class, name, (m, a) -> switch (m) {
                case "getName" -> name;
                case "hasPermission" -> permissions.contains(a[0]);
                case "sendMessage" -> show(name, a[a.length - 1]);
                case "getSocketAddress" -> address;
                case "getServer" -> server == null ? null : answer(Server.class, name + "@" + server.getName(),
                        (n, b) -> n.equals("getInfo") ? server : unsupported(n));
                case "connect" -> a.length == 1 ? connect(this, (ServerInfo) a[0]) : unsupported(m);
                case "disconnect" -> disconnect(this, a[a.length - 1]);
                default -> unsupported(m);
            });
        }
    }

    /** An interface of the API, answering only the members that the plug-in and the PluginManager call. */
    @SuppressWarnings("unchecked")
    private static <T> T answer(Class<T> type, String name, BiFunction<String, Object[], Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> switch (m.getName()) {
            case "equals" -> self == a[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> name;
            default -> answers.apply(m.getName(), a == null ? new Object[0] : a);
        });
    }

    private static Object unsupported(String member) {
        throw new UnsupportedOperationException(member + " is not part of the stand-in");
    }

    /**
     * Usage: StandInProxy <plugin jar> <server>... ; the jar's folder is the plugins folder. Reads
     * console lines from standard input until "end" or its end, moving the scheduler's clock with
     * real time meanwhile.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: StandInProxy <plugin jar> <server>...");
            System.exit(2);
        }
        StandInProxy proxy = new StandInProxy(new File(args[0]).getAbsoluteFile().getParentFile(),
                Arrays.copyOfRange(args, 1, args.length));
        proxy.start();
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime() / 1_000_000, now; ; last = now) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                now = System.nanoTime() / 1_000_000;
                proxy.scheduler.advance(Duration.ofMillis(now - last));
            }
        });
        clock.setDaemon(true);
        clock.start();
        proxy.print("Servers: " + String.join(" ", proxy.servers.keySet()) + ". Lines: join <player> <server> [permission...],"
                + " chat <player> /<command>, ping, tab <command line>, end, or a console command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
            try {
                if (!line.isBlank())
                    proxy.line(line);
            } catch (RuntimeException e) {
                proxy.print("Could not run '" + line + "': " + e);
            }
        }
        proxy.end();
        System.exit(0);
    }

    // ── The members of ProxyServer ─────────────────────────────────────────

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values().stream().map(p -> p.self).toList(); }
    @Override public Map<String, ServerInfo> getServers() { return Collections.unmodifiableMap(servers); }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }

    @Override public ProxiedPlayer getPlayer(String name) { throw new UnsupportedOperationException("getPlayer"); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException("getPlayer"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException("getConfigurationAdapter"); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException("setConfigurationAdapter"); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException("getReconnectHandler"); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException("setReconnectHandler"); }
    @Override public void stop() { throw new UnsupportedOperationException("stop"); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException("stop"); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException("registerChannel"); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException("unregisterChannel"); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException("getChannels"); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException("getGameVersion"); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException("getProtocolVersion"); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("constructServerInfo"); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException("constructServerInfo"); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException("broadcast"); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException("broadcast"); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException("broadcast"); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException("matchPlayer"); }
    @Override public Title createTitle() { throw new UnsupportedOperationException("createTitle"); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe"); }
}
