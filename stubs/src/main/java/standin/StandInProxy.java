// Stand-in for the BungeeCord proxy, which no registry serves: it loads plugins/ with the API's own PluginManager,
// holds the servers named on its command line and the players, and reads console lines (see the README). What it
// hands out answers only the methods that are called; the others throw UnsupportedOperationException.
package standin;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, String> serverOf = new HashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final CommandSender console = stub(CommandSender.class, "CONSOLE", (self, method, args) -> {
        if (method.getName().equals("hasPermission")) return true;
        System.out.println(plain(args[0])); // sendMessage
        return null;
    });
    private final TaskScheduler scheduler = stub(TaskScheduler.class, "scheduler", (self, method, args) -> {
        ((Runnable) args[1]).run(); // runAsync, at once
        return null;
    });
    private final ProxyConfig config = stub(ProxyConfig.class, "config", (self, method, args) -> false); // isLogCommands

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(out);
        System.setErr(out);
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        for (String name : args)
            proxy.servers.put(name, stub(ServerInfo.class, name, (self, method, a) -> // getPlayers
                    proxy.players.values().stream().filter(player -> name.equals(proxy.serverOf.get(player.getName()))).collect(Collectors.toList())));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("end"); )
            proxy.console(line);
        for (Plugin plugin : proxy.pluginManager.getPlugins())
            plugin.onDisable();
    }

    private void console(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "login":
                players.put(words[1], join(words[1], Arrays.asList(words).subList(2, words.length)));
                pluginManager.callEvent(new PostLoginEvent(getPlayer(words[1]), servers.get(serverOf.get(words[1])), (event, error) -> { }));
                break;
            case "kick":
                ProxiedPlayer kicked = player(words[1]);
                serverOf.put(words[1], words[2]);
                ServerKickEvent kick = pluginManager.callEvent(new ServerKickEvent(kicked, servers.get(words[2]),
                        new TextComponent(line.split(" ", 4)[3]), null, ServerKickEvent.State.CONNECTED));
                if (kick.isCancelled() && kick.getCancelServer() != null) {
                    serverOf.put(words[1], kick.getCancelServer().getName());
                    System.out.println(words[1] + " moved to " + kick.getCancelServer().getName());
                } else {
                    players.remove(words[1]);
                    serverOf.remove(words[1]);
                    System.out.println(words[1] + " disconnected: " + plain(kick.getReason()));
                }
                break;
            case "chat":
                dispatch(player(words[1]), line.split(" ", 3)[2].substring(1));
                break;
            default:
                dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!pluginManager.dispatchCommand(sender, commandLine))
            sender.sendMessage("Unknown command");
    }

    /** The named player, who joins without permissions when new. */
    private ProxiedPlayer player(String name) {
        return players.computeIfAbsent(name, newName -> join(newName, Collections.emptyList()));
    }

    /** A player on the first server, holding just these permissions. */
    private ProxiedPlayer join(String name, List<String> permissions) {
        serverOf.put(name, servers.keySet().iterator().next());
        Server connection = stub(Server.class, name, (self, method, args) -> servers.get(serverOf.get(name))); // getInfo
        return stub(ProxiedPlayer.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "hasPermission": return permissions.contains(args[0]);
                case "getServer": return connection;
                case "sendMessage": System.out.println("[" + name + "] " + plain(args[0])); return null;
                default: throw new UnsupportedOperationException(method.toString());
            }
        });
    }

    /** An object of the interface that answers equals, hashCode, toString and getName itself and passes the rest on. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, String name, InvocationHandler answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": case "getName": return name;
                default: return answer.invoke(self, method, args);
            }
        });
    }

    private static String plain(Object message) {
        return ChatColor.stripColor(message instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) message)
                : message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : (String) message);
    }

    private static <T> T no() {
        throw new UnsupportedOperationException();
    }

    public String getName() { return "StandInProxy"; }
    public String getVersion() { return "stand-in"; }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    public Map<String, ServerInfo> getServers() { return servers; }
    public ServerInfo getServerInfo(String name) { return servers.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public void registerChannel(String channel) { channels.add(channel); }
    public void unregisterChannel(String channel) { channels.remove(channel); }
    public Collection<String> getChannels() { return channels; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File("plugins"); }
    public TaskScheduler getScheduler() { return scheduler; }
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    public ProxyConfig getConfig() { return config; }
    public String getTranslation(String name, Object... args) { return no(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
    public ConfigurationAdapter getConfigurationAdapter() { return no(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
    public ReconnectHandler getReconnectHandler() { return no(); }
    public void setReconnectHandler(ReconnectHandler handler) { no(); }
    public void stop() { no(); }
    public void stop(String reason) { no(); }
    public String getGameVersion() { return no(); }
    public int getProtocolVersion() { return no(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
    public int getOnlineCount() { return no(); }
    public void broadcast(String message) { no(); }
    public void broadcast(BaseComponent... message) { no(); }
    public void broadcast(BaseComponent message) { no(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { return no(); }
    public Title createTitle() { return no(); }
    public Unsafe unsafe() { return no(); }
}
