/*
 * Redirects players kicked from a backend server to another server instead of disconnecting them.
 * It resolves the server the player was kicked from, and leaves blacklisted servers alone. The
 * target comes either from BungeeHub groups and queues, falling back to the default group, or from
 * the fixed KickServer. Without a usable distinct target the kick goes ahead with NoServerMessage;
 * otherwise the event is cancelled, and the player can optionally be told why.
 */
package cn.lantetra.bungeekick;

import net.md_5.bungee.api.AbstractReconnectHandler;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {

    BungeeKick plugin;

    public PlayerListener(BungeeKick plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServerKickEvent(ServerKickEvent ev){
        // Kicks during the initial connection are left untouched; only CONNECTED and UNKNOWN kicks
        // are redirected.
        if(ev.getState().equals(ServerKickEvent.State.CONNECTING)){
            return;
        }
        ServerInfo kickedFrom = null;
        if(ev.getPlayer().getServer() != null){
            kickedFrom = ev.getPlayer().getServer().getInfo();
        }else{
            // With no current server, the source is taken from the reconnect handler's server,
            // then the forced host, then the cancel server, in that order.
            if(plugin.getProxy().getReconnectHandler() != null){
                kickedFrom = plugin.getProxy().getReconnectHandler().getServer(ev.getPlayer());
            }else{
                kickedFrom = AbstractReconnectHandler.getForcedHost(ev.getPlayer().getPendingConnection());
            }
            if(kickedFrom == null)
                kickedFrom = ev.getCancelServer();
        }
        if(BungeeKick.BlackServer.contains(kickedFrom.getName()))
            return;

        //是否使用 BungeeHub
        String Servername;
        if(BungeeKick.BungeeHubHook){
            String GroupName = BungeeHubHook.getGroupName(kickedFrom.getName());
            String kickToType = BungeeHubHook.getGroupType(GroupName);
            // A QUEUE group asks its queue for a server name, which may be null; any other type
            // uses the group name itself as the server name.
            if(kickToType.equals("QUEUE")){
                Servername = ServerQueueHook.getServer(ev.getPlayer(),BungeeHubHook.getGroupQueue(GroupName));
            }else{
                Servername = GroupName;
            }
            // E.g. when kicked from a server in QUEUE group lobby whose queue returns null, and
            // the default group hub is of another type, the target becomes the server named hub.
            if(Servername == null){
                String DefaultGroup = BungeeHubHook.getDefaultGroup();
                if(GroupName.equals(DefaultGroup)){
                    //默认组本身也没有可用服务器
                    ev.setKickReasonComponent(new ComponentBuilder(BungeeKick.NoServerMessage).create());
                    return;
                }else{
                    if(BungeeHubHook.getGroupType(DefaultGroup).equals("QUEUE")){
                        Servername = ServerQueueHook.getServer(ev.getPlayer(),BungeeHubHook.getGroupQueue(DefaultGroup));
                    }else{
                        Servername = DefaultGroup;
                    }
                }
            }
        }else{
            Servername = BungeeKick.KickServer;
        }
        ServerInfo kickTo = plugin.getProxy().getServerInfo(Servername);

        // With no target, or the server that kicked the player (a loop), the player is
        // disconnected with NoServerMessage.
        if(kickTo == null || kickTo.equals(kickedFrom)){
            //目标服不存在或就是被踢出的服
            ev.setKickReasonComponent(new ComponentBuilder(BungeeKick.NoServerMessage).create());
            return;
        }

        // Cancelling the kick and setting the cancel server together move the player to kickTo
        // instead of disconnecting them.
        ev.setCancelled(true);
        ev.setCancelServer(kickTo);

        if(BungeeKick.ShowKickMessage){
            String msg = BungeeKick.KickMessage;
            // Colour codes are translated before the reason is appended, so any & codes inside
            // Reasons values stay literal.
            msg = ChatColor.translateAlternateColorCodes('&', msg);

            String kmsg;
            // The reason is stripped of colour so that Reasons keys match its plain text exactly.
            kmsg = ChatColor.stripColor(BaseComponent.toLegacyText(ev.getKickReasonComponent()));
            if(BungeeKick.Reasons.get(kmsg) != null)
                kmsg = BungeeKick.Reasons.get(kmsg);

            msg = msg + kmsg;
            ev.getPlayer().sendMessage(new TextComponent(msg));
        }
    }
}
