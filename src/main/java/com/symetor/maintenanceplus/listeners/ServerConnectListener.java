/*
 * Decides what happens to a connection aimed at a backend server under maintenance. Connections
 * already cancelled, targets not in maintenance, holders of the bypass or admin permission and
 * names on the manager's per-server bypass list pass through untouched. A per-address rate limit
 * is checked next, and a repeat attempt is refused at once. Every other attempt is cancelled,
 * reported to staff and logged. The player is then sent to the configured fallback server if it is
 * usable; otherwise the kick message goes through refuse(), which messages players already on a
 * server and disconnects those still joining.
 */
package com.symetor.maintenanceplus.listeners;

import com.symetor.maintenanceplus.MaintenancePlus;
import com.symetor.maintenanceplus.managers.MaintenanceManager;
import com.symetor.maintenanceplus.models.MaintenanceData;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class ServerConnectListener implements Listener {

    private final MaintenancePlus plugin;
    private final MaintenanceManager maintenance;

    public ServerConnectListener(MaintenancePlus plugin) {
        this.plugin = plugin;
        this.maintenance = plugin.getMaintenanceManager();
    }

    /**
     * Lower-priority listeners run first, so the isCancelled check below respects a connection
     * they already refused.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onServerConnect(final ServerConnectEvent event) {
        if (event.isCancelled())
            return;

        ProxiedPlayer player = event.getPlayer();
        String target = event.getTarget().getName();

        if (!maintenance.isEnabled(target))
            return;

        // --- Bypass checks ---
        if (player.hasPermission("maintenanceplus.bypass") ||
                player.hasPermission("maintenanceplus.admin")) {
            return;
        }
        // The server name is matched case-insensitively, but the player name must match exactly as
        // it was added.
        if (maintenance.isBypassed(target, player.getName()))
            return;

        // --- Rate limit check ---
        // The host alone, as the port changes with each connection.
        String ip = player.getSocketAddress() instanceof InetSocketAddress address ? address.getHostString()
                : player.getSocketAddress() != null ? player.getSocketAddress().toString() : player.getName();
        // Only attempts that pass this check are recorded, so the cooldown counts from the last
        // attempt that got through. With 30 seconds: an attempt at t=0 passes, t=10 is refused,
        // and t=31 passes and starts a new window.
        if (maintenance.isRateLimited(ip)) {
            event.setCancelled(true);
            String rlMsg = color(plugin.getConfig().getString("rate-limit.message",
                    "&cYou are connecting too frequently. Please wait."));
            refuse(player, rlMsg);
            plugin.getLogManager().log("Rate-limited " + player.getName() + " (" + ip + ") -> " + target);
            return;
        }

        // --- Cancel connection ---
        event.setCancelled(true);

        MaintenanceData data = maintenance.getData(target);
        // A missing entry or a blank reason or ETA becomes "", so the %reason% and %eta%
        // placeholders disappear instead of showing whitespace.
        String reason = data != null && !data.getReason().isBlank() ? data.getReason() : "";
        String eta = data != null && !data.getEta().isBlank() ? data.getEta() : "";

        // --- Notify staff ---
        String staffPerm = plugin.getConfig().getString("staff-permission", "maintenanceplus.staff");
        // The default is empty, so staff are notified only when a template is configured.
        // Placeholders are filled before '&' codes are translated.
        String notify = plugin.getConfig().getString("staff-notify", "")
                .replace("%player%", player.getName())
                .replace("%server%", target)
                .replace("%reason%", reason)
                .replace("%eta%", eta);
        if (!notify.isBlank()) {
            // The joining player is excluded even if they hold the staff permission.
            plugin.getProxy().getPlayers().stream()
                    .filter(p -> p.hasPermission(staffPerm) && !p.equals(player))
                    .forEach(p -> p.sendMessage(new TextComponent(color(notify))));
        }

        // --- Log attempt ---
        plugin.getLogManager().log(player.getName() + " tried to join " + target + " (maintenance). Reason: " + reason);

        // --- Fallback or deny message ---
        String fallback = plugin.getConfig().getString("fallback-server", "");
        // The redirect needs a configured name that the proxy knows and that is not the player's
        // current server, compared case-insensitively. A player already on the fallback falls
        // through and only gets the kick message.
        if (!fallback.isBlank()) {
            ServerInfo fallbackInfo = plugin.getProxy().getServerInfo(fallback);
            String current = player.getServer() != null ? player.getServer().getInfo().getName() : "";
            if (fallbackInfo != null && !current.equalsIgnoreCase(fallback)) {
                String redirectMsg = color(plugin.getConfig().getString("redirect-message",
                        "&eRedirecting to &f%fallback%&e.")
                        .replace("%server%", target)
                        .replace("%fallback%", fallback)
                        .replace("%reason%", reason)
                        .replace("%eta%", eta));
                player.sendMessage(new TextComponent(redirectMsg));
                // A first join can't be cancelled without a server to stay on, so its own
                // connection goes to the fallback instead.
                if (player.getServer() == null) {
                    // Un-cancelling and retargeting turns this first connection into one to the
                    // fallback.
                    event.setCancelled(false);
                    event.setTarget(fallbackInfo);
                } else {
                    // The cancelled event keeps the player where they are, and connect() starts a
                    // separate move to the fallback.
                    player.connect(fallbackInfo);
                }
                return;
            }
        }

        // --- Deny with formatted message ---
        String kickMsg = color(plugin.getConfig().getString(
                "kick-message",
                "&cServer &f%server% &cis under maintenance.\n&7Reason: &f%reason%")
                .replace("%server%", target)
                .replace("%reason%", reason)
                .replace("%eta%", eta));
        // A player on a server is messaged, not kicked, and the cancelled connection leaves them
        // where they were. One who is only joining the proxy is disconnected with the message.
        refuse(player, kickMsg);
    }

    // --- Messages a player on a server, or disconnects one who has none yet ---
    private void refuse(ProxiedPlayer player, String msg) {
        // A null server means the player is still joining the proxy and has no backend to stay on.
        if (player.getServer() == null) {
            player.disconnect(new TextComponent(msg));
        } else {
            player.sendMessage(new TextComponent(msg));
        }
    }

    // --- Translates '&' color codes ---
    private String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
