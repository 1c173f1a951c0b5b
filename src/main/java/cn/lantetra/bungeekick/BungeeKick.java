/*
 * Loads config.yml and messages.yml into static fields that PlayerListener reads on every kick,
 * first copying the bundled defaults into the data folder when either file is missing. onEnable
 * stores the instance before anything else, because checkConfig and loadConfig reach the data
 * folder through getInstance. It then reads the configuration, registers the listeners and the
 * command, and logs the Enabled message. readConfig is the full reload path: it clears Reasons,
 * makes sure both files exist and reloads them, so reloads should go through it rather than
 * through loadConfig alone.
 */
package cn.lantetra.bungeekick;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.bstats.bungeecord.Metrics;

public class BungeeKick extends Plugin {
    /**
     * Null until onEnable runs, so every static method here that calls getInstance must run after
     * that.
     */
    public static BungeeKick instance;
    private static Configuration config;
    private static Configuration msg_config;
    public static boolean DebugMode;
    public static boolean ShowKickMessage;
    public static boolean CheckUpdate;
    public static boolean BungeeHubHook = false;
    public static String KickMessage;
    public static String NoServerMessage;
    public static String KickServer;
    public static String UpdateURL;
    public static ArrayList<String> BlackServer = new ArrayList<>();
    /**
     * Maps a kick reason's plain text to the text shown in its place; it is concurrent because
     * kick handling reads it while a reload clears and refills it, so a kick during a reload can
     * briefly find no mapping.
     */
    public static ConcurrentHashMap<String,String> Reasons = new ConcurrentHashMap<>();
    public static HashMap<String,String> Messages = new HashMap<>();
    public static Logger logger = Logger.getLogger("BungeeKick");

    @Override
    public void onEnable() {
        instance = this;
        ProxyServer.getInstance().registerChannel("BungeeKick");

        // Runs before the listeners register, so PlayerListener never sees the static fields
        // unset.
        readConfig();

        getProxy().getPluginManager().registerListener(this, new UpdateChecker());
        getProxy().getPluginManager().registerListener(this, new PlayerListener(this));

        ProxyServer.getInstance().getPluginManager().registerCommand(this, new Reloadcommand());

        new Metrics(this, 11833);

        logger.info(Messages.get("Enabled"));
    }

    @Override
    public void onDisable() {
        ProxyServer.getInstance().getPluginManager().unregisterCommands(this);
        ProxyServer.getInstance().unregisterChannel("BungeeKick");

        // Looks up the messages.yml key Disenabled as it is spelled there; if that key is missing,
        // the logged message is null.
        logger.info(Messages.get("Disenabled"));
    }

    public static BungeeKick getInstance() {
        return instance;
    }

    public static void checkConfig(){
        // The result of mkdir is ignored; a failure only shows up later, as an IOException from
        // the copies below.
        if (!getInstance().getDataFolder().exists())
            getInstance().getDataFolder().mkdir();

        File file = new File(getInstance().getDataFolder(), "config.yml");
        if (!file.exists()) {
            // Existing files are never overwritten, so user edits survive; an IOException is only
            // printed, and loadConfig then fails on the missing file.
            try (InputStream in = getInstance().getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File msg_file = new File(getInstance().getDataFolder(), "messages.yml");
        if (!msg_file.exists()) {
            try (InputStream in = getInstance().getResourceAsStream("messages.yml")) {
                Files.copy(in, msg_file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadConfig(){
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getInstance().getDataFolder(), "config.yml"));

            DebugMode = config.getBoolean("DebugMode");
            BungeeHubHook = config.getBoolean("BungeeHubHook");
            ShowKickMessage = config.getBoolean("ShowKickMessage");
            KickServer = config.getString("KickServer");
            CheckUpdate = config.getBoolean("CheckUpdate");
            UpdateURL = config.getString("UpdateURL");

            // A fresh list is built on each load, so servers removed from the file drop out;
            // Messages, by contrast, is overwritten key by key, and Reasons is cleared only by
            // readConfig.
            BlackServer = new ArrayList<>();
            for(String server : config.getStringList("BlackServer")){
                BlackServer.add(server);
            }

            msg_config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getInstance().getDataFolder(), "messages.yml"));

            KickMessage = msg_config.getString("KickMessage");
            NoServerMessage = msg_config.getString("NoServerMessage");

            Messages.put("Enabled", msg_config.getString("Enabled"));
            Messages.put("Disenabled", msg_config.getString("Disenabled"));
            Messages.put("Loaded", msg_config.getString("Loaded"));
            Messages.put("Reload", msg_config.getString("Reload"));
            Messages.put("NoPermission", msg_config.getString("NoPermission"));
            Messages.put("NoUpdate", msg_config.getString("NoUpdate"));
            Messages.put("Checking", msg_config.getString("Checking"));
            Messages.put("Update", msg_config.getString("Update"));
            Messages.put("UpdatePage", msg_config.getString("UpdatePage"));
            Messages.put("UpdateDownload", msg_config.getString("UpdateDownload"));
            Messages.put("HelpTitle", msg_config.getString("HelpTitle"));
            Messages.put("HelpHelp", msg_config.getString("HelpHelp"));
            Messages.put("HelpCheck", msg_config.getString("HelpCheck"));
            Messages.put("HelpReload", msg_config.getString("HelpReload"));

            // Each key under Reasons becomes a lookup entry; e.g. a key Server closed with value X
            // makes a kick whose stripped reason is exactly Server closed show X instead.
            Configuration reasonlist = msg_config.getSection("Reasons");
            for(String reason : reasonlist.getKeys()){
                Reasons.put(reason,reasonlist.getString(reason));
            }
        } catch (IOException ex) {
            // Wrapping the IOException lets a load failure propagate out of onEnable or a reload
            // instead of being swallowed.
            throw new RuntimeException("Unable to load configuration file", ex);
        }
    }

    public static void readConfig() {
        // Cleared before loading because loadConfig only adds to Reasons, so reasons deleted from
        // messages.yml would otherwise stay.
        Reasons.clear();

        checkConfig();

        loadConfig();

        if(DebugMode){
            logger.info("以下为调试信息 (ShowKickMessage, KickMessage, KickServer, BlackServer, Reasons):");
            // Debug values go to standard output, not to the plugin logger.
            System.out.println(ShowKickMessage);
            System.out.println(KickMessage);
            System.out.println(KickServer);
            System.out.println(BlackServer);
            System.out.println(Reasons);
        }

        logger.info(Messages.get("Loaded"));
    }

}
