/*
 * Static pass-throughs to HubHook's static lookups, which PlayerListener uses to resolve a
 * server's group, that group's type and queue, and the default group.
 */
package cn.lantetra.bungeekick;

import cn.lantetra.bungeehub.HubHook;

import java.util.List;

public class BungeeHubHook implements HubHook {
    public static String getGroupName(final String server){
        return HubHook.getGroupName(server);
    }

    public static String getGroupType(final String groupname){
        return HubHook.getGroupType(groupname);
    }

    public static String getGroupQueue(final String groupname){
        return HubHook.getGroupQueue(groupname);
    }

    public static List<String> getGroupCommand(final String groupname){
        return HubHook.getGroupCommand(groupname);
    }

    public static String getDefaultGroup(){
        return HubHook.getDefaultGroup();
    }
}
