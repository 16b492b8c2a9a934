/*
 * Rewrites the proxy's server-list ping reply while a maintenance entry named "__proxy__" is
 * active. The description becomes the configured MOTD with '&' codes translated, and the player
 * counts can be replaced.
 */
package com.symetor.maintenanceplus.listeners;

import com.symetor.maintenanceplus.MaintenancePlus;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class LoginListener implements Listener {

    private final MaintenancePlus plugin;

    public LoginListener(MaintenancePlus plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onProxyPing(final ProxyPingEvent event) {
        // isEnabled lowercases its argument, so this matches an entry enabled as "__proxy__" in
        // any letter case.
        if (!plugin.getMaintenanceManager().isEnabled("__proxy__")) {
            return;
        }
        String motd = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("proxy-motd", "&c&lServer Maintenance\n&7We'll be back soon!"));
        event.getResponse().setDescription(motd);

        // With the default of 0 the list shows 0/0. Any negative value skips the block and leaves
        // the real counts in the reply.
        int max = plugin.getConfig().getInt("proxy-motd-max-players", 0);
        if (max >= 0) {
            event.getResponse().getPlayers().setMax(max);
            event.getResponse().getPlayers().setOnline(0);
        }
    }
}
