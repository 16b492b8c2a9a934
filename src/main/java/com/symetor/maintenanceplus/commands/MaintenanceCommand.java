/*
 * Implements the /maintenance command and its tab completion for proxy admins. execute dispatches
 * on the first argument to subcommands that check the server through MaintenanceManager, change or
 * read its state, report to the sender, tell other staff, start or stop the BroadcastManager and
 * write to the LogManager. Enabling without a countdown also moves affected players off the server
 * through redirectPlayersFromServer. All chat output goes through send, which converts & colour
 * codes. The manager reference is taken once in the constructor, so the command must be created
 * after the plugin has built its MaintenanceManager.
 */
package com.symetor.maintenanceplus.commands;

import com.symetor.maintenanceplus.MaintenancePlus;
import com.symetor.maintenanceplus.managers.MaintenanceManager;
import com.symetor.maintenanceplus.models.MaintenanceData;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class MaintenanceCommand extends Command implements TabExecutor {

    private final MaintenancePlus plugin;
    private final MaintenanceManager maintenance;

    public MaintenanceCommand(MaintenancePlus plugin) {
        // Registers the command name, the permission required to run it, and the aliases mt and
        // maint.
        super("maintenance", "maintenanceplus.admin", "mt", "maint");
        this.plugin = plugin;
        this.maintenance = plugin.getMaintenanceManager();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The same permission is checked again here, and onTabComplete applies the same gate
        // before suggesting anything.
        if (!sender.hasPermission("maintenanceplus.admin")) {
            send(sender, "&cNo permission."); return;
        }
        if (args.length == 0) { sendHelp(sender); return; }

        // Subcommand words are matched case-insensitively; an unrecognised word falls through to
        // the help text.
        switch (args[0].toLowerCase()) {

            // ── on ────────────────────────────────────────────────────────
            case "on" -> {
                if (args.length < 2) {
                    send(sender, "&cUsage: /maintenance on <server> [reason] [-t min] [-c min] [-eta text]");
                    return;
                }
                String server = args[1];
                if (!maintenance.serverExists(server)) { send(sender, "&cServer &e" + server + " &cnot found."); return; }
                if (maintenance.isEnabled(server)) { send(sender, "&eAlready in maintenance: &f" + server); return; }

                // Parse flexible args
                String reason = "";
                String eta = "";
                int autoMin = 0;
                int cdMin = 0;

                // Everything after the server name is scanned; for "on lobby Updating DB -t 30
                // -eta 5pm" the parts are [Updating, DB, -t, 30, -eta, 5pm], giving reason
                // "Updating DB", autoMin 30 and eta "5pm".
                List<String> parts = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
                for (int i = 0; i < parts.size(); i++) {
                    switch (parts.get(i).toLowerCase()) {
                        // A flag consumes the next token by pre-incrementing i; a flag given last
                        // with no value is dropped rather than added to the reason, and a
                        // non-numeric value parses to 0, meaning no auto-dismiss or no countdown.
                        case "-t" -> { if (i + 1 < parts.size()) autoMin = parseInt(parts.get(++i), 0); }
                        case "-c" -> { if (i + 1 < parts.size()) cdMin = parseInt(parts.get(++i), 0); }
                        case "-eta" -> { if (i + 1 < parts.size()) eta = parts.get(++i); }
                        default -> reason += parts.get(i) + " ";
                    }
                }
                reason = reason.trim();
                String actor = senderName(sender);

                // With a positive countdown the delayed switch is handed to the manager, and the
                // immediate redirect and staff notice of the other branch are skipped here.
                if (cdMin > 0) {
                    maintenance.enableWithCountdown(server, reason, eta, actor, cdMin, autoMin);
                    send(sender, "&aCountdown started: &f" + server + " &awill enter maintenance in &e" + cdMin + " &amin.");
                } else {
                    maintenance.enable(server, reason, eta, actor, autoMin, 0);
                    redirectPlayersFromServer(server, sender);
                    if (autoMin > 0) {
                        send(sender, "&aServer &e" + server + " &ais now in maintenance. &7Auto-dismiss in &f" + autoMin + " min.");
                    } else {
                        send(sender, "&aServer &e" + server + " &ais now in maintenance.");
                    }
                    plugin.notifyStaff(sender, "&b[Maintenance] &e" + server + " &7enabled by &f" + actor + "&7." +
                        (reason.isBlank() ? "" : " Reason: &f" + reason));
                }
                // Reached from both branches, so broadcasts start even while a countdown is still
                // running; the log line may show an empty reason.
                plugin.getBroadcastManager().start(server);
                plugin.getLogManager().log("[ON] " + server + " by " + actor + ". Reason: " + reason);
            }

            // ── off ───────────────────────────────────────────────────────
            case "off" -> {
                if (args.length < 2) { send(sender, "&cUsage: /maintenance off <server>"); return; }
                String server = args[1];
                if (!maintenance.serverExists(server)) { send(sender, "&cServer &e" + server + " &cnot found."); return; }
                if (!maintenance.isEnabled(server)) { send(sender, "&eNot in maintenance: &f" + server); return; }

                String actor = senderName(sender);
                maintenance.disable(server, "Manual disable", actor);
                // Stopping the broadcast mirrors the start done by the on branch.
                plugin.getBroadcastManager().stop(server);
                send(sender, "&aServer &e" + server + " &ais no longer in maintenance.");
                plugin.notifyStaff(sender, "&b[Maintenance] &e" + server + " &7disabled by &f" + actor + "&7.");
                plugin.getLogManager().log("[OFF] " + server + " by " + actor);
            }

            // ── status ────────────────────────────────────────────────────
            case "status" -> {
                if (args.length < 2) { send(sender, "&cUsage: /maintenance status <server>"); return; }
                String server = args[1];
                // No existence check is made here, so an unknown name simply reports DISABLED.
                boolean on = maintenance.isEnabled(server);
                send(sender, "&b&l— Status: " + server + " —");
                send(sender, "&7Maintenance: " + (on ? "&a✔ ENABLED" : "&c✘ DISABLED"));
                if (on) {
                    MaintenanceData data = maintenance.getData(server);
                    // When getData yields null the detail lines are skipped, but the bypass line
                    // below still prints.
                    if (data != null) {
                        send(sender, "&7Enabled by: &f" + data.getEnabledBy());
                        send(sender, "&7Enabled at: &f" + TS.format(data.getEnabledAt()));
                        if (!data.getReason().isBlank()) send(sender, "&7Reason: &f" + data.getReason());
                        if (!data.getEta().isBlank()) send(sender, "&7ETA: &f" + data.getEta());
                        if (data.getAutoDismissMinutes() > 0)
                            send(sender, "&7Auto-dismiss in: &f" + data.getAutoDismissMinutes() + " min");
                    }
                    Set<String> bl = maintenance.getBypassList(server);
                    send(sender, "&7Whitelist/Bypass: &f" + bl.size() + " player(s)" +
                            (bl.isEmpty() ? "" : " &8(" + String.join(", ", bl) + ")"));
                }
            }

            // ── bypass / whitelist ────────────────────────────────────────
            case "bypass", "whitelist" -> {
                if (args.length < 3) {
                    send(sender, "&cUsage: /maintenance bypass <server> <add|remove|list> [player]");
                    return;
                }
                String server = args[1];
                String sub = args[2].toLowerCase();
                // The argument count is checked before the server name, so a too-short command
                // shows usage even for an unknown server.
                if (!maintenance.serverExists(server)) { send(sender, "&cServer &e" + server + " &cnot found."); return; }

                switch (sub) {
                    case "add" -> {
                        if (args.length < 4) { send(sender, "&cProvide player name."); return; }
                        maintenance.addBypass(server, args[3]);
                        send(sender, "&aAdded &e" + args[3] + " &ato whitelist for &f" + server + "&a.");
                    }
                    case "remove" -> {
                        if (args.length < 4) { send(sender, "&cProvide player name."); return; }
                        maintenance.removeBypass(server, args[3]);
                        send(sender, "&cRemoved &e" + args[3] + " &cfrom whitelist for &f" + server + "&c.");
                    }
                    case "list" -> {
                        Set<String> list = maintenance.getBypassList(server);
                        send(sender, "&b&l— Whitelist: " + server + " —");
                        // This return leaves execute entirely, not just the inner switch.
                        if (list.isEmpty()) { send(sender, "&7Empty."); return; }
                        list.forEach(p -> send(sender, "&7• &f" + p));
                    }
                    default -> send(sender, "&cUnknown sub-command. Use add/remove/list.");
                }
            }

            // ── list ──────────────────────────────────────────────────────
            case "list" -> {
                Set<String> inMaint = maintenance.getServersInMaintenance();
                send(sender, "&b&l— Servers in Maintenance —");
                if (inMaint.isEmpty()) { send(sender, "&7None."); return; }
                inMaint.forEach(s -> {
                    MaintenanceData data = maintenance.getData(s);
                    // Reason and ETA are appended only when data exists and the text is not blank.
                    String reason = data != null && !data.getReason().isBlank() ? " &8[" + data.getReason() + "]" : "";
                    String eta = data != null && !data.getEta().isBlank() ? " &7ETA: &f" + data.getEta() : "";
                    send(sender, "&c● &f" + s + reason + eta);
                });
            }

            // ── history ───────────────────────────────────────────────────
            case "history" -> {
                if (args.length < 2) { send(sender, "&cUsage: /maintenance history <server>"); return; }
                String server = args[1];
                List<MaintenanceData.HistoryEntry> hist = maintenance.getHistory(server);
                send(sender, "&b&l— History: " + server + " —");
                if (hist.isEmpty()) { send(sender, "&7No history."); return; }
                // Only the last ten entries are shown, oldest first; with 25 entries start is 15
                // and entries 15 to 24 print.
                int start = Math.max(0, hist.size() - 10);
                for (int i = start; i < hist.size(); i++) {
                    MaintenanceData.HistoryEntry e = hist.get(i);
                    String r = e.reason().isBlank() ? "" : " &8— " + e.reason();
                    send(sender, "&7" + TS.format(e.at()) + " &f" + e.action() + " &7by &f" + e.actor() + r);
                }
            }

            // ── proxy ─────────────────────────────────────────────────────
            case "proxy" -> {
                if (args.length < 2) { send(sender, "&cUsage: /maintenance proxy <on|off>"); return; }
                String sub = args[1].toLowerCase();
                if (sub.equals("on")) {
                    // Proxy-wide maintenance is stored under the reserved key __proxy__ through
                    // the same enable and disable calls, with no auto-dismiss, and without the
                    // existence or already-enabled checks used for servers.
                    maintenance.enable("__proxy__", "Proxy maintenance", "", senderName(sender), 0, 0);
                    send(sender, "&aProxy-level maintenance enabled. MOTD updated.");
                    plugin.getLogManager().log("[PROXY ON] by " + senderName(sender));
                } else if (sub.equals("off")) {
                    maintenance.disable("__proxy__", "Manual disable", senderName(sender));
                    send(sender, "&aProxy-level maintenance disabled.");
                    plugin.getLogManager().log("[PROXY OFF] by " + senderName(sender));
                } else send(sender, "&cUsage: /maintenance proxy <on|off>");
            }

            // ── reload ────────────────────────────────────────────────────
            case "reload" -> { plugin.getConfigManager().load(); send(sender, "&aMaintenancePlus reloaded!"); }

            default -> sendHelp(sender);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private void redirectPlayersFromServer(String server, CommandSender actor) {
        // A blank fallback-server setting leaves fallbackInfo null, and so does a name the proxy
        // cannot resolve to a server.
        String fallback = plugin.getConfig().getString("fallback-server", "");
        ServerInfo fallbackInfo = fallback.isBlank() ? null : plugin.getProxy().getServerInfo(fallback);

        // Selects players currently on the server (name compared case-insensitively) who hold
        // neither the bypass nor the admin permission and are not on that server's bypass list.
        plugin.getProxy().getPlayers().stream()
                .filter(p -> p.getServer() != null && p.getServer().getInfo().getName().equalsIgnoreCase(server))
                .filter(p -> !p.hasPermission("maintenanceplus.bypass") && !p.hasPermission("maintenanceplus.admin"))
                .filter(p -> !maintenance.isBypassed(server, p.getName()))
                .forEach(p -> {
                    if (fallbackInfo != null) {
                        // The redirect message is read per player and its %server% and %fallback%
                        // placeholders are filled before colouring.
                        String msg = color(plugin.getConfig().getString("redirect-message", "&eRedirecting to &f%fallback%&e.")
                                .replace("%server%", server).replace("%fallback%", fallback));
                        p.sendMessage(new TextComponent(msg));
                        p.connect(fallbackInfo);
                    } else {
                        // Without a usable fallback, players are only told about the maintenance
                        // and stay connected where they are.
                        p.sendMessage(new TextComponent(color("&cServer " + server + " is now under maintenance.")));
                    }
                });
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "&b&lMaintenancePlus &7v2.0.0 — Commands:");
        send(sender, "&e/mt on &f<server> [reason] [-t autoDismissMin] [-c countdownMin] [-eta text]");
        send(sender, "&e/mt off &f<server>");
        send(sender, "&e/mt status &f<server>");
        send(sender, "&e/mt bypass|whitelist &f<server> <add|remove|list> [player]");
        send(sender, "&e/mt list");
        send(sender, "&e/mt history &f<server>");
        send(sender, "&e/mt proxy &f<on|off>");
        send(sender, "&e/mt reload");
    }

    private void send(CommandSender s, String msg) { s.sendMessage(new TextComponent(color(msg))); }
    private String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }
    /**
     * Any sender that is not a player, such as the console, is recorded as Console in logs and
     * notices.
     */
    private String senderName(CommandSender s) { return s instanceof ProxiedPlayer p ? p.getName() : "Console"; }
    /**
     * Bad numeric input falls back to def instead of throwing, which the -t and -c flags rely on.
     */
    private int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; } }

    /**
     * Timestamps for status and history use day/month hour:minute in the server's local zone; the
     * zone is attached so values that carry no zone of their own can still be formatted.
     */
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    // ── Tab completion ─────────────────────────────────────────────────────

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission("maintenanceplus.admin")) return List.of();
        List<String> servers = new ArrayList<>(maintenance.getAllServerNames());

        if (args.length == 1) return filter(List.of("on", "off", "status", "bypass", "whitelist", "list", "history", "reload", "proxy"), args[0]);
        if (args.length == 2) return switch (args[0].toLowerCase()) {
            // on suggests only servers not yet in maintenance, while off, status and history
            // suggest only servers already in maintenance.
            case "on" -> filter(servers.stream().filter(s -> !maintenance.isEnabled(s)).collect(Collectors.toList()), args[1]);
            case "off", "status", "history" -> filter(new ArrayList<>(maintenance.getServersInMaintenance()), args[1]);
            case "bypass", "whitelist" -> filter(servers, args[1]);
            case "proxy" -> filter(List.of("on", "off"), args[1]);
            default -> List.of();
        };
        if (args.length == 3 && (args[0].equalsIgnoreCase("bypass") || args[0].equalsIgnoreCase("whitelist")))
            return filter(List.of("add", "remove", "list"), args[2]);
        // remove suggests the server's current bypass entries; any other fourth-argument case
        // suggests the names of online players.
        if (args.length == 4 && (args[0].equalsIgnoreCase("bypass") || args[0].equalsIgnoreCase("whitelist"))) {
            if (args[2].equalsIgnoreCase("remove"))
                return filter(new ArrayList<>(maintenance.getBypassList(args[1])), args[3]);
            return filter(plugin.getProxy().getPlayers().stream().map(CommandSender::getName).collect(Collectors.toList()), args[3]);
        }
        // For on, every later position suggests the flags by matching the last token typed,
        // whether or not a flag was already used.
        if (args.length >= 3 && args[0].equalsIgnoreCase("on"))
            return filter(List.of("-t", "-c", "-eta"), args[args.length - 1]);

        return List.of();
    }

    private List<String> filter(List<String> list, String arg) {
        // Matching is a case-insensitive prefix test, so an empty argument keeps every candidate.
        return list.stream().filter(s -> s.toLowerCase().startsWith(arg.toLowerCase())).collect(Collectors.toList());
    }
}
