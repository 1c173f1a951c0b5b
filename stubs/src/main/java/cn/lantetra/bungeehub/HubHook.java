// Stand-in for the hub plug-in's API, which no registry serves: the groups come from hub-groups.yml in
// the proxy's plugins folder, read again at each call.
package cn.lantetra.bungeehub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public interface HubHook {
    /** The group whose Servers list holds the server, or null. */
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
