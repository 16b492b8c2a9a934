/*
 * Holds all maintenance state in memory: active entries, bypass name sets and history lists keyed
 * by lowercased server name, last-attempt times per address, and handles of scheduled tasks.
 * enable() and enableWithCountdown() store their task handles so that disable(), a re-enable or a
 * new countdown can cancel them through cancelTasks(). Queries lowercase the server name, so
 * callers may pass any case.
 */
package com.symetor.maintenanceplus.managers;

import com.symetor.maintenanceplus.MaintenancePlus;
import com.symetor.maintenanceplus.models.MaintenanceData;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class MaintenanceManager {

    private final MaintenancePlus plugin;

    // Active maintenance mode entries
    private final Map<String, MaintenanceData> active = new ConcurrentHashMap<>();

    // Bypass lists - server -> set of player names
    private final Map<String, Set<String>> bypass = new ConcurrentHashMap<>();

    // Maintenance history - server -> list of history entries
    private final Map<String, List<MaintenanceData.HistoryEntry>> history = new ConcurrentHashMap<>();

    // Rate limiting - player address -> last attempt time
    private final Map<String, Instant> rateLimitMap = new ConcurrentHashMap<>();

    // Countdown tasks
    private final Map<String, ScheduledTask> countdownTasks = new ConcurrentHashMap<>();

    // Auto-dismiss tasks
    private final Map<String, ScheduledTask> autoDismissTasks = new ConcurrentHashMap<>();

    public MaintenanceManager(MaintenancePlus plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Enable / Disable
    // -------------------------------------------------------------------------

    public void enable(String server, String reason, String eta, String actor, int autoDismissMinutes,
            int countdownMinutes) {
        String key = server.toLowerCase();
        MaintenanceData data = new MaintenanceData(server, reason, eta, actor, autoDismissMinutes, countdownMinutes);
        // The data object records ENABLED itself. The manager's history list below is separate and
        // remains after disable() drops the data.
        data.addHistory("ENABLED", actor, reason);
        // Enabling again replaces the active entry and cancels its auto-dismiss. The history map
        // keeps every entry, because disable() removes only the active one.
        active.put(key, data);
        ScheduledTask oldDismiss = autoDismissTasks.remove(key);
        if (oldDismiss != null)
            oldDismiss.cancel();
        history.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>())
                .add(new MaintenanceData.HistoryEntry(Instant.now(), "ENABLED", actor, reason));

        // Schedule auto-dismiss if configured
        if (autoDismissMinutes > 0) {
            // The task keeps the name as given, and both calls inside lowercase it. The isEnabled
            // guard skips the dismiss if the entry is gone by the time it runs.
            ScheduledTask task = plugin.getProxy().getScheduler().schedule(plugin, () -> {
                if (isEnabled(server)) {
                    disable(server, "Auto-dismiss after " + autoDismissMinutes + " min", "AutoDismiss");
                    plugin.getBroadcastManager().stop(server);
                    plugin.broadcastStaff("&b[Maintenance] &e" + server + " &7auto-dismissed after &f"
                            + autoDismissMinutes + " &7min.");
                }
            }, autoDismissMinutes, TimeUnit.MINUTES);
            // The handle is stored so that a later enable() or disable() can cancel a dismiss that
            // has not run yet.
            autoDismissTasks.put(key, task);
        }
    }

    /**
     * The parameters come in the opposite order to enable(), which takes autoDismissMinutes before
     * countdownMinutes.
     */
    public void enableWithCountdown(String server, String reason, String eta, String actor,
            int countdownMinutes, int autoDismissMinutes) {
        String key = server.toLowerCase();
        // A new countdown replaces a pending one for the same server.
        cancelTasks(key);
        // Start countdown broadcast
        for (int i = countdownMinutes; i > 0; i--) {
            final int remaining = i;
            // The template is read when each task fires, so config edits apply during a running
            // countdown.
            ScheduledTask t = plugin.getProxy().getScheduler().schedule(plugin, () -> {
                plugin.broadcastAll(plugin.getConfig().getString("broadcast.countdown",
                        "&e&lMaintenance &7in &c%time% &7for &f%server%&7!")
                        .replace("%time%", remaining + " min")
                        .replace("%server%", server));
            }, countdownMinutes - i, TimeUnit.MINUTES);
            // cancelTasks() removes the countdown keys ("<server>_cd_<i>", "<server>_enable"). A
            // disable during the countdown therefore aborts it, including the final enable.
            countdownTasks.put(key + "_cd_" + i, t);
        }
        // Actually enable after full countdown
        ScheduledTask finalTask = plugin.getProxy().getScheduler().schedule(plugin,
                () -> enable(server, reason, eta, actor, autoDismissMinutes, countdownMinutes),
                countdownMinutes, TimeUnit.MINUTES);
        countdownTasks.put(key + "_enable", finalTask);
    }

    /**
     * A server that is not active gets no DISABLED history record, but its tasks are still
     * cancelled, which aborts a pending countdown.
     */
    public void disable(String server, String reason, String actor) {
        String key = server.toLowerCase();
        MaintenanceData data = active.remove(key);
        if (data != null) {
            history.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>())
                    .add(new MaintenanceData.HistoryEntry(Instant.now(), "DISABLED", actor, reason));
        }
        cancelTasks(key);
    }

    private void cancelTasks(String key) {
        ScheduledTask dismTask = autoDismissTasks.remove(key);
        if (dismTask != null)
            dismTask.cancel();
        countdownTasks.keySet().removeIf(k -> {
            // Pattern.quote makes regex characters in a server name literal. The required "_cd_"
            // and digit suffix stop "hub" from matching keys such as "hub2_cd_1".
            if (k.equals(key + "_enable") || k.matches(Pattern.quote(key + "_cd_") + "\\d+")) {
                countdownTasks.get(k).cancel();
                return true;
            }
            return false;
        });
    }

    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    public boolean isEnabled(String server) {
        return active.containsKey(server.toLowerCase());
    }

    public MaintenanceData getData(String server) {
        return active.get(server.toLowerCase());
    }

    public Set<String> getServersInMaintenance() {
        // The wrapper reflects later enables and disables, and its names are lowercased.
        return Collections.unmodifiableSet(active.keySet());
    }

    // -------------------------------------------------------------------------
    // Bypass management
    // -------------------------------------------------------------------------

    public void addBypass(String server, String player) {
        // The sets are plain HashSets, and the names are stored in the case given.
        bypass.computeIfAbsent(server.toLowerCase(), k -> new HashSet<>()).add(player);
    }

    public void removeBypass(String server, String player) {
        Set<String> s = bypass.get(server.toLowerCase());
        if (s != null)
            s.remove(player);
    }

    public boolean isBypassed(String server, String player) {
        Set<String> s = bypass.get(server.toLowerCase());
        return s != null && s.contains(player);
    }

    public Set<String> getBypassList(String server) {
        // A server with a list gets its stored, modifiable set. Otherwise the result is an
        // immutable empty set.
        return bypass.getOrDefault(server.toLowerCase(), Collections.emptySet());
    }

    // -------------------------------------------------------------------------
    // History
    // -------------------------------------------------------------------------

    public List<MaintenanceData.HistoryEntry> getHistory(String server) {
        // As with bypass lists, the stored list is returned when present, and an immutable empty
        // list otherwise.
        return history.getOrDefault(server.toLowerCase(), Collections.emptyList());
    }

    // -------------------------------------------------------------------------
    // Rate limiting
    // -------------------------------------------------------------------------

    /**
     * Returns true if the IP tried again within the cooldown; otherwise records the attempt.
     */
    public boolean isRateLimited(String ip) {
        // The cooldown is read on every call, so config changes apply at once.
        int cooldown = plugin.getConfig().getInt("rate-limit.cooldown-seconds", 30);
        Instant last = rateLimitMap.get(ip);
        if (last == null) {
            rateLimitMap.put(ip, Instant.now());
            return false;
        }
        // Whole seconds are compared: last at 10.9 s and now at 40.1 s give 40 − 10 = 30, which is
        // not under 30 and passes after about 29.2 real seconds. A cooldown of 0 or less never
        // limits.
        long elapsed = Instant.now().getEpochSecond() - last.getEpochSecond();
        if (elapsed < cooldown)
            return true;
        rateLimitMap.put(ip, Instant.now());
        return false;
    }

    // -------------------------------------------------------------------------
    // Utility
    // -------------------------------------------------------------------------

    public Collection<String> getAllServerNames() {
        return plugin.getProxy().getServers().keySet();
    }

    public boolean serverExists(String name) {
        // The lowercased name is tried first and then the name exactly as given, so both lowercase
        // and mixed-case server keys are found.
        return plugin.getProxy().getServers().containsKey(name.toLowerCase()) ||
                plugin.getProxy().getServers().containsKey(name);
    }

    public ServerInfo getServerInfo(String name) {
        // Try exact match first, then scan by key case-insensitively as a fallback.
        ServerInfo info = plugin.getProxy().getServerInfo(name);
        if (info != null)
            return info;
        // This returns null when no server key matches in any case.
        return plugin.getProxy().getServers().entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(name))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
    }
}
