// Stand-in for the BungeeCord proxy, which no registry serves: loads plugins/ and reads console lines (see the README).
package standin;

import static net.bytebuddy.matcher.ElementMatchers.isAbstract;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.*;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy {
    private final ProxyServer proxy = stub(ProxyServer.class, "StandInProxy", this::answer);
    private final PluginManager pluginManager = new PluginManager(proxy);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new HashMap<>();
    private final Map<String, String> serverOf = new HashMap<>();
    private final CommandSender console = stub(CommandSender.class, "CONSOLE", (self, method, args) -> {
        if (method.getName().equals("hasPermission"))
            return true;
        System.out.println(plain(args[0])); // sendMessage
        return null;
    });
    /**
     * Unlike BungeeCord, whose runAsync hands the task to a thread pool and returns at once, this
     * runs it on the caller's thread, so the update check's messages print before the
     * PostLoginEvent call returns.
     */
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
        StandInProxy standIn = new StandInProxy();
        for (String name : args)
            standIn.servers.put(name, stub(ServerInfo.class, name, (self, method, a) -> standIn.players.values().stream() // getPlayers
                    .filter(player -> name.equals(standIn.serverOf.get(player.getName()))).collect(Collectors.toList())));
        ProxyServer.setInstance(standIn.proxy);
        PluginManager plugins = standIn.pluginManager;
        plugins.detectPlugins(new File("plugins"));
        plugins.loadPlugins();
        plugins.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("end"); )
            standIn.console(line);
        for (Plugin plugin : plugins.getPlugins())
            plugin.onDisable();
    }

    /** The proxy's part: what the plug-ins and the PluginManager call. */
    private Object answer(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getLogger": return Logger.getLogger("Proxy");
            case "getPluginManager": return pluginManager;
            case "getPluginsFolder": return new File("plugins");
            case "getServerInfo": return servers.get(args[0]);
            case "getScheduler": return scheduler;
            case "getConfig": return config;
            case "getDisabledCommands": return Collections.emptyList();
            case "registerChannel": case "unregisterChannel": return null; // no plug-in messages here
            // Any other proxy method throws here, where BungeeCord's ProxyServer gives an answer.
            default: throw new UnsupportedOperationException(method.toString());
        }
    }

    private void console(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "login":
                players.put(words[1], join(words[1], Arrays.asList(words).subList(2, words.length)));
                pluginManager.callEvent(new PostLoginEvent(players.get(words[1]), servers.get(serverOf.get(words[1])), (event, error) -> { }));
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
                // Players here support only these methods, and any other ProxiedPlayer call
                // throws, unlike a real BungeeCord connection.
                default: throw new UnsupportedOperationException(method.toString());
            }
        });
    }

    /** A subclass whose getName gives the name and whose other abstract methods ask the answer. */
    private static <T> T stub(Class<T> type, String name, InvocationHandler answer) {
        try {
            return new ByteBuddy().subclass(type).method(isAbstract()).intercept(InvocationHandlerAdapter.of((self, method, args) ->
                    method.getName().equals("getName") ? name : answer.invoke(self, method, args))).make()
                    .load(type.getClassLoader()).getLoaded().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plain(Object message) {
        return ChatColor.stripColor(message instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) message)
                : message instanceof BaseComponent ? ((BaseComponent) message).toLegacyText() : (String) message);
    }
}
