// Stand-in for the queue plug-in's API, which no registry serves: reads plugins/queues.yml at each call.
package cn.lantetra.queue.api;

import java.io.*;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.*;

public interface QueueHook {
    /** The queue's known server with the fewest players (the first on a tie), or null. */
    static String getServer(ProxiedPlayer player, String queue) {
        try {
            String best = null;
            int fewest = Integer.MAX_VALUE;
            for (String name : ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(ProxyServer.getInstance().getPluginsFolder(), "queues.yml")).getStringList(queue)) {
                ServerInfo server = ProxyServer.getInstance().getServerInfo(name);
                if (server != null && server.getPlayers().size() < fewest) {
                    best = name;
                    fewest = server.getPlayers().size();
                }
            }
            return best;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
