// Stand-in for the hub plug-in's API, which no registry serves: reads plugins/hub-groups.yml at each call.
package cn.lantetra.bungeehub;

import java.io.*;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.*;

public interface HubHook {
    static String getGroupName(String server) {
        Configuration groups = HubGroups.read().getSection("Groups");
        for (String group : groups.getKeys()) {
            if (groups.getStringList(group + ".Servers").contains(server))
                return group;
        }
        return null;
    }

    static String getGroupType(String group) {
        return HubGroups.read().getString("Groups." + group + ".Type");
    }

    static String getGroupQueue(String group) {
        return HubGroups.read().getString("Groups." + group + ".Queue");
    }

    static List<String> getGroupCommand(String group) {
        return HubGroups.read().getStringList("Groups." + group + ".Command");
    }

    static String getDefaultGroup() {
        return HubGroups.read().getString("DefaultGroup");
    }
}

final class HubGroups {
    static Configuration read() {
        try {
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(ProxyServer.getInstance().getPluginsFolder(), "hub-groups.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
