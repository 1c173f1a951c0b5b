/*
 * Integration tests copy target/BungeeKick.jar into a temporary plugins folder, start StandInProxy
 * as a child java process there, type console lines into it and check what it prints. Each run
 * ends the input with end and reads to the end of the stream, so one run is one proxy lifetime. A
 * test may call start first, wait for a log line and change files before run sends a reload. edit
 * and write place settings files, and serve points UpdateURL at a local HTTP server.
 */
package cn.lantetra.bungeekick;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.*;
import standin.StandInProxy;

/** Drives the stand-in proxy (servers lobby, game1, game2) with target/BungeeKick.jar. */
public class BungeeKickIT {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);
    private Process proxy;
    private BufferedReader out;

    private void start() throws IOException {
        Files.copy(Paths.get("target/BungeeKick.jar"), Files.createDirectories(dir.getRoot().toPath().resolve("plugins")).resolve("BungeeKick.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The jar holding StandInProxy is found through its code source; lobby comes first, so new
        // players begin there.
        String stubs = StandInProxy.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The working directory is the temporary folder, so the child's relative plugins path
        // resolves to the copied jar and the written files; stderr is merged so that log lines are
        // read as well.
        proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", stubs, "lobby", "game1", "game2")
                .directory(dir.getRoot()).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
    }

    /** What the proxy prints up to the line holding the text, or to the end. */
    private String read(String until) throws IOException {
        StringBuilder text = new StringBuilder();
        // The check runs before each read, so reading stops right after the line that completes
        // the match and later lines stay for the next call; with null it reads until the process
        // closes its output.
        for (String line; (until == null || text.indexOf(until) < 0) && (line = out.readLine()) != null; )
            text.append(line).append('\n');
        return text.toString();
    }

    /** Types the lines and end (starting the proxy unless it runs) and returns what it printed. */
    private String run(String... lines) throws IOException {
        if (proxy == null)
            start();
        try (Writer in = new OutputStreamWriter(proxy.getOutputStream(), UTF_8)) {
            // Closing the writer also closes the child's stdin once end is written.
            in.write(String.join("\n", lines) + "\nend\n");
        }
        // This is cleared so that the next run starts a new proxy.
        proxy = null;
        return read(null);
    }

    /** Writes the shipped file to plugins/BungeeKick/ with each pair of texts replaced. */
    private void edit(String file, String... replace) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("src/main/resources", file)), UTF_8);
        // Pairs are plain text replacements applied in order; with no pairs the shipped file is
        // copied unchanged.
        for (int i = 0; i < replace.length; i += 2)
            text = text.replace(replace[i], replace[i + 1]);
        write("BungeeKick/" + file, text);
    }

    private void write(String file, String text) throws IOException {
        // Under plugins/, hub-groups.yml and queues.yml land where HubHook and QueueHook read
        // them.
        Path path = dir.getRoot().toPath().resolve("plugins/" + file);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(UTF_8));
    }

    private static void has(String output, String... texts) {
        for (String text : texts)
            assertTrue(output, output.contains(text));
    }

    @Test
    public void enableWritesTheSettingsAndLogs() throws IOException {
        has(run(), "配置已加载", "BungeeKick 已启用");
        assertTrue(new File(dir.getRoot(), "plugins/BungeeKick/messages.yml").exists());
    }

    @Test
    public void kickMovesToKickServerWithTheReasonShown() throws IOException {
        has(run("kick Steve game1 Server closed"), "[Steve] 你被服务器踢出: 服务器已关闭", "Steve moved to lobby");
    }

    @Test
    public void kickFromBlackServerOrKickServerDisconnectsAndShowKickMessageFalseSendsNothing() throws IOException {
        edit("config.yml", "- login", "- game2", "ShowKickMessage: true", "ShowKickMessage: false");
        String output = run("kick Alex game2 Bye", "kick Bob lobby x", "kick Carl game1 x");
        has(output, "Alex disconnected: Bye", "Bob disconnected: 没有可用的服务器", "Carl moved to lobby");
        // Because ShowKickMessage is false, Carl is moved without any line addressed to him.
        assertFalse(output.contains("[Carl]"));
    }

    /**
     * Group games holds game1 and uses queue games (game1, game2); group closed holds game2 and
     * uses an empty queue.
     */
    private void hub(String defaultGroup) throws IOException {
        edit("config.yml", "BungeeHubHook: false", "BungeeHubHook: true");
        write("hub-groups.yml", "DefaultGroup: " + defaultGroup + "\nGroups:\n  games: {Type: QUEUE, Queue: games, Servers: [game1]}\n"
                + "  closed: {Type: QUEUE, Queue: closed, Servers: [game2]}\n");
        write("queues.yml", "games: [game1, game2]\nclosed: []\n");
    }

    @Test
    public void hubQueueGroupSendsToItsServerWithTheFewestPlayersElseToTheDefaultGroup() throws IOException {
        hub("games");
        // The kicked player counts on the kicking server: Steve on game1 sees game1 at 1 and game2
        // at 0, so he goes to game2; Alex on game2, now shared with Steve, sees game2 at 2 and
        // game1 at 0, so he goes to game1.
        has(run("kick Steve game1 x", "kick Alex game2 x"), "Steve moved to game2", "Alex moved to game1");
    }

    @Test
    public void hubDisconnectsWhenTheDefaultGroupIsTheKickingOne() throws IOException {
        hub("closed");
        // closed is both game2's group and the default group, and its queue lists no servers.
        has(run("kick Steve game2 x"), "Steve disconnected: 没有可用的服务器");
    }

    @Test
    public void bungeekickReadsChangedSettings() throws IOException {
        start();
        // The proxy loads KickServer lobby before the file changes, so only the bungeekick reload
        // can lead to game2.
        read("配置已加载");
        edit("config.yml", "KickServer: lobby", "KickServer: game2");
        has(run("bungeekick", "kick Steve game1 x"), "重载成功", "Steve moved to game2");
    }

    @Test
    public void bungeekickNeedsAdminAndDropsRemovedEntries() throws IOException {
        edit("config.yml", "- login", "- game1");
        start();
        read("配置已加载");
        // With no pairs this restores the shipped config.yml, dropping the game1 entry the proxy
        // loaded at start.
        edit("config.yml");
        edit("messages.yml", "Server closed:", "Closed:");
        // Before the reload Bob lacks the permission and game1 is still listed; after it, no
        // Server closed entry remains, so Steve sees the reason as sent.
        has(run("chat Bob /bungeekick", "kick Bob game1 Server closed", "bungeekick", "kick Steve game1 Server closed"),
                "[Bob] 无权操作", "Bob disconnected: Server closed", "[Steve] 你被服务器踢出: Server closed", "Steve moved to lobby");
    }

    private HttpServer serve(String text) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 sends the body chunked, at any size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(text.getBytes(UTF_8));
            }
        });
        server.start();
        edit("config.yml", "CheckUpdate: false", "CheckUpdate: true", "UpdateURL: ''", "UpdateURL: http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Test
    public void updateCheckTellsAnAdminOfANewerVersion() throws IOException {
        serve("9.9.9\npage\njar\n");
        has(run("login Admin bungeekick.admin"), "[Admin] 正在检查更新...", "发现新版本: 9.9.9", "更新页面: page", "下载地址: jar");
    }

    @Test
    public void updateCheckSameVersionFailedReadAndNonAdmin() throws IOException {
        HttpServer server = serve("1.0.0\n");
        String output = run("login Admin bungeekick.admin", "login Bob");
        has(output, "[Admin] 已是最新版本");
        // Bob has no permissions, so no check runs for him.
        assertFalse(output.contains("[Bob]"));
        // With the server stopped, the next openStream fails.
        server.stop(0);
        output = run("login Admin bungeekick.admin");
        has(output, "检查更新失败");
        assertFalse(output.contains("发现新版本"));
    }

    @Test
    public void disableLogsDisenabled() throws IOException {
        has(run(), "BungeeKick 已停用");
    }
}
