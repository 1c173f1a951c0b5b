/*
 * On each PostLoginEvent of a player holding bungeekick.admin, and only while
 * BungeeKick.CheckUpdate is on, a scheduler task reads the first line at UpdateURL and compares it
 * with the plugin's own version. It then sends either the NoUpdate message, or the Update message
 * with that version followed by the next two lines. Every message goes through send, which turns a
 * BungeeKick.Messages entry into a chat line.
 */
package cn.lantetra.bungeekick;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Tells an admin who logs in whether a newer version is out: UpdateURL holds the latest version, the
 * release page and the download address, one a line.
 */
public class UpdateChecker implements Listener {

    @EventHandler
    public void onPostLoginEvent(PostLoginEvent ev){
        ProxiedPlayer player = ev.getPlayer();
        if(!BungeeKick.CheckUpdate || !player.hasPermission("bungeekick.admin"))
            return;
        // The URL is read inside runAsync so that a slow or unreachable address does not hold up
        // the login event.
        ProxyServer.getInstance().getScheduler().runAsync(BungeeKick.getInstance(), () -> {
            send(player, "Checking", "");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(BungeeKick.UpdateURL).openStream(), StandardCharsets.UTF_8))) {
                String version = in.readLine();
                // This is an exact string match: a first line of 1.0.0 against version 1.0.0 gives
                // NoUpdate, and any other first line, older or newer, goes to the Update branch.
                if(BungeeKick.getInstance().getDescription().getVersion().equals(version)){
                    send(player, "NoUpdate", "");
                }else{
                    send(player, "Update", version);
                    send(player, "UpdatePage", in.readLine());
                    send(player, "UpdateDownload", in.readLine());
                }
            } catch (IOException e) {
                // The Checking message has already gone out, so on failure the admin sees no
                // result, and only the proxy log records the error.
                BungeeKick.logger.warning("检查更新失败: " + e);
            }
        });
    }

    private static void send(ProxiedPlayer player, String message, String value){
        // The value is appended after colour translation, so any & codes in a version or address
        // are shown as typed.
        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', BungeeKick.Messages.get(message)) + value));
    }
}
