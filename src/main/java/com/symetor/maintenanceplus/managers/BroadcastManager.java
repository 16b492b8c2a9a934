/*
 * Keeps one repeating maintenance broadcast per server, keyed by the lowercased name. start()
 * always stops the previous task for that key before it schedules a new one, and stop() cancels
 * and forgets it.
 */
package com.symetor.maintenanceplus.managers;

import com.symetor.maintenanceplus.MaintenancePlus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.scheduler.ScheduledTask;

public class BroadcastManager {

    private final MaintenancePlus plugin;
    private final Map<String, ScheduledTask> tasks = new HashMap<>();

    public BroadcastManager(MaintenancePlus plugin) {
        this.plugin = plugin;
    }

    public void start(String server) {
        // Stopping first means a restart never leaves two tasks broadcasting for the same server.
        stop(server); // Cancel any existing task for this server

        int intervalSec = plugin.getConfig().getInt("broadcast.interval-seconds", 60);
        String msg = plugin.getConfig().getString("broadcast.message",
                "&e&lServer &f%server% &e&lis currently under maintenance!")
                .replace("%server%", server);

        // A zero or negative interval leaves the server with no broadcast, because the old task
        // was already stopped above.
        if (intervalSec <= 0)
            return;

        // The first message goes out one full interval after start. The text is fixed here, so
        // config edits take effect only on the next start().
        ScheduledTask task = plugin.getProxy().getScheduler().schedule(
                plugin,
                () -> plugin.broadcastAll(msg),
                intervalSec, intervalSec,
                TimeUnit.SECONDS);
        tasks.put(server.toLowerCase(), task);
    }

    public void stop(String server) {
        ScheduledTask t = tasks.remove(server.toLowerCase());
        if (t != null)
            t.cancel();
    }
}
