/*
 * Forwards to QueueHook.getServer; PlayerListener treats the returned string, possibly null, as
 * the target server name.
 */
package cn.lantetra.bungeekick;

import cn.lantetra.queue.api.QueueHook;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ServerQueueHook implements QueueHook {
    public static String getServer(final ProxiedPlayer player, final String group){
        return QueueHook.getServer(player,group);
    }
}
