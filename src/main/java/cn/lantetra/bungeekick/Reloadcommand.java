/*
 * Defines the BungeeCord command bungeekick. Senders with the bungeekick.admin permission trigger
 * BungeeKick.readConfig and get a green confirmation; all others get a red refusal instead.
 */
package cn.lantetra.bungeekick;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;

public class Reloadcommand extends Command {
    public Reloadcommand() {
        super("bungeekick");
    }
    @Override
    public void execute(CommandSender sender, String[] args) {
        if(!sender.hasPermission("bungeekick.admin")){
            sender.sendMessage(new ComponentBuilder("无权操作").color(ChatColor.RED).create());
            // Returning here keeps senders without permission from reaching readConfig; any
            // arguments are ignored either way.
            return;
        }
        BungeeKick.readConfig();
        sender.sendMessage(new ComponentBuilder("重载成功").color(ChatColor.GREEN).create());
    }
}
