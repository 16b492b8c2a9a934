/*
 * Provides the plugin's entry point and the messaging helpers the other classes call on it.
 * onEnable loads the configuration, then builds the log, maintenance and broadcast managers, and
 * only then registers the listeners and the command, which receive this plugin and reach the
 * managers through its getters. broadcastAll, notifyStaff and broadcastStaff turn & colour codes
 * into chat colours and send the text to a filtered set of online players.
 */
package com.symetor.maintenanceplus;

import com.symetor.maintenanceplus.commands.MaintenanceCommand;
import com.symetor.maintenanceplus.listeners.LoginListener;
import com.symetor.maintenanceplus.listeners.ServerConnectListener;
import com.symetor.maintenanceplus.managers.BroadcastManager;
import com.symetor.maintenanceplus.managers.ConfigManager;
import com.symetor.maintenanceplus.managers.LogManager;
import com.symetor.maintenanceplus.managers.MaintenanceManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

public class MaintenancePlus extends Plugin {

    private ConfigManager configManager;
    private MaintenanceManager maintenanceManager;
    private BroadcastManager broadcastManager;
    private LogManager logManager;

    @Override
    public void onEnable() {
        // Configuration is loaded first because getConfig delegates to configManager and would
        // fail while that field is still null.
        configManager = new ConfigManager(this);
        configManager.load();

        logManager = new LogManager(this);
        maintenanceManager = new MaintenanceManager(this);
        broadcastManager = new BroadcastManager(this);

        // Registration comes after the managers exist because MaintenanceCommand's constructor
        // captures getMaintenanceManager() once, and would keep null if created earlier.
        getProxy().getPluginManager().registerListener(this, new ServerConnectListener(this));
        getProxy().getPluginManager().registerListener(this, new LoginListener(this));
        getProxy().getPluginManager().registerCommand(this, new MaintenanceCommand(this));

        getLogger().info("MaintenancePlus v2.0.0 enabled! | by exampledev");
        logManager.log("Plugin enabled.");
    }

    @Override
    public void onDisable() {
        logManager.log("Plugin disabled.");
        getLogger().info("MaintenancePlus disabled.");
    }

    /** Broadcast a message to ALL players on the proxy. */
    public void broadcastAll(String message) {
        String msg = ChatColor.translateAlternateColorCodes('&', message);
        // The colour translation runs once, and the same string is wrapped in a new component for
        // each player.
        getProxy().getPlayers().forEach(p -> p.sendMessage(new TextComponent(msg)));
    }

    /** Send a message to all online staff (players with the staff-permission), except the given sender. */
    public void notifyStaff(CommandSender except, String message) {
        // The staff permission is read from the config on every call rather than cached, with a
        // default when the key is absent.
        String perm = getConfig().getString("staff-permission", "maintenanceplus.staff");
        String msg = ChatColor.translateAlternateColorCodes('&', message);
        getProxy().getPlayers().stream()
                .filter(p -> p.hasPermission(perm) && !p.equals(except))
                .forEach(p -> p.sendMessage(new TextComponent(msg)));
    }

    /** Send to all staff (no exclusion). */
    public void broadcastStaff(String message) {
        // Passing null excludes no one, since no player equals null.
        notifyStaff(null, message);
    }

    public ConfigManager getConfigManager() { return configManager; }
    public MaintenanceManager getMaintenanceManager() { return maintenanceManager; }
    public BroadcastManager getBroadcastManager() { return broadcastManager; }
    public LogManager getLogManager() { return logManager; }
    public Configuration getConfig() { return configManager.getConfig(); }
}
