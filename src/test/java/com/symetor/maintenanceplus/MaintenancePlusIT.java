package com.symetor.maintenanceplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/** Each job of the plug-in, loaded from target/MaintenancePlus.jar into the stand-in proxy as the start command does. */
class MaintenancePlusIT {

    @TempDir
    Path plugins;
    StandInProxy proxy;
    Path data;

    @BeforeEach
    void start() throws IOException {
        Files.copy(Path.of("target/MaintenancePlus.jar"), plugins.resolve("MaintenancePlus.jar"));
        data = plugins.resolve("MaintenancePlus");
        proxy = new StandInProxy(plugins.toFile(), "lobby", "survival", "hub");
        proxy.start();
    }

    /** What the stand-in printed while it ran these console lines. */
    List<String> run(String... lines) {
        int from = proxy.printed().size();
        for (String line : lines)
            proxy.line(line);
        return List.copyOf(proxy.printed().subList(from, proxy.printed().size()));
    }

    List<String> advance(Duration by) {
        int from = proxy.printed().size();
        proxy.getScheduler().advance(by);
        return List.copyOf(proxy.printed().subList(from, proxy.printed().size()));
    }

    /** Sets a key of the data folder's config.yml, found by its last name, and reloads. */
    void config(String key, String value) throws IOException {
        Path file = data.resolve("config.yml");
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
        run("mt reload");
    }

    String log() throws IOException {
        return Files.readString(data.resolve("maintenance.log"));
    }

    static void has(List<String> out, String... lines) {
        for (String line : lines)
            assertTrue(out.contains(line), () -> "no \"" + line + "\" in " + out);
    }

    static void lacks(List<String> out, String text) {
        out.stream().filter(l -> l.contains(text)).findFirst().ifPresent(l -> fail("\"" + text + "\" in " + l));
    }

    @Test
    void loadsFromTheJarWritesItsConfigAndLogs() throws IOException {
        assertTrue(Files.readString(data.resolve("config.yml")).contains("staff-permission: \"maintenanceplus.staff\""));
        assertTrue(log().contains("] Plugin enabled."));
        proxy.end();
        assertTrue(log().contains("] Plugin disabled."));
    }

    @Test
    void onTellsOrRedirectsPlayersNotifiesStaffBroadcastsAndLogs() throws IOException {
        run("join alice lobby", "join bob lobby maintenanceplus.bypass", "join ann lobby maintenanceplus.admin",
                "join wes lobby", "mt bypass lobby add wes", "join sam hub maintenanceplus.staff",
                "join tom hub maintenanceplus.staff maintenanceplus.admin");
        List<String> out = run("chat tom /mt on lobby DB fix -eta soon");
        has(out, "[alice] Server lobby is now under maintenance.", "[tom] Server lobby is now in maintenance.",
                "[sam] [Maintenance] lobby enabled by tom. Reason: DB fix");
        lacks(out, "[bob]");
        lacks(out, "[ann]");
        lacks(out, "[wes]");
        lacks(out, "[tom] [Maintenance]");
        has(advance(Duration.ofSeconds(60)), "[alice] Server lobby is currently under maintenance!");
        assertTrue(log().contains("] [ON] lobby by tom. Reason: DB fix"));

        config("fallback-server", "hub");
        run("join carl survival");
        has(run("mt on survival"), "[carl] Redirecting to hub.", "carl is now on hub");
    }

    @Test
    void countdownAnnouncesEachMinuteThenEnables() {
        run("join alice hub");
        has(run("mt on lobby update -c 2"), "[CONSOLE] Countdown started: lobby will enter maintenance in 2 min.");
        has(advance(Duration.ZERO), "[alice] Maintenance in 2 min for lobby!");
        has(advance(Duration.ofMinutes(1)), "[alice] Maintenance in 1 min for lobby!");
        advance(Duration.ofSeconds(59));
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✘ DISABLED");
        advance(Duration.ofSeconds(1));
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✔ ENABLED", "[CONSOLE] Reason: update");
    }

    @Test
    void autoDismissDisablesNotifiesStaffAndStopsTheBroadcast() throws IOException {
        config("interval-seconds", "5");
        run("join sam hub maintenanceplus.staff");
        has(run("mt on lobby -t 1"), "[CONSOLE] Server lobby is now in maintenance. Auto-dismiss in 1 min.");
        has(advance(Duration.ofSeconds(59)), "[sam] Server lobby is currently under maintenance!");
        has(advance(Duration.ofSeconds(1)), "[sam] [Maintenance] lobby auto-dismissed after 1 min.");
        lacks(advance(Duration.ofMinutes(5)), "under maintenance");
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✘ DISABLED");
        run("mt on lobby -c 1", "mt on lobby -t 2");
        advance(Duration.ofMinutes(3));
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✔ ENABLED");
    }

    @Test
    void offEndsMaintenanceAndItsBroadcast() throws IOException {
        run("join sam hub maintenanceplus.staff", "mt on lobby");
        has(run("mt off lobby"), "[CONSOLE] Server lobby is no longer in maintenance.",
                "[sam] [Maintenance] lobby disabled by Console.");
        lacks(advance(Duration.ofMinutes(5)), "under maintenance");
        has(run("join carol lobby"), "carol is now on lobby");
        assertTrue(log().contains("] [OFF] lobby by Console"));
    }

    @Test
    void statusShowsTheMaintenanceDetails() {
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✘ DISABLED");
        List<String> out = run("mt on lobby DB fix -t 30 -eta soon", "mt bypass lobby add wes", "mt status lobby");
        has(out, "[CONSOLE] Enabled by: Console", "[CONSOLE] Reason: DB fix", "[CONSOLE] ETA: soon",
                "[CONSOLE] Auto-dismiss in: 30 min", "[CONSOLE] Whitelist/Bypass: 1 player(s) (wes)");
    }

    @Test
    void bypassListLetsPlayersThroughUntilRemoved() {
        run("mt on lobby");
        has(run("mt bypass lobby add bob"), "[CONSOLE] Added bob to whitelist for lobby.");
        has(run("mt bypass lobby list"), "[CONSOLE] • bob");
        has(run("join bob lobby"), "bob is now on lobby");
        has(run("mt whitelist lobby remove bob"), "[CONSOLE] Removed bob from whitelist for lobby.");
        has(run("mt bypass lobby list"), "[CONSOLE] Empty.");
        lacks(run("join bob hub", "join bob lobby"), "bob is now on lobby");
    }

    @Test
    void listShowsServersInMaintenance() {
        has(run("mt list"), "[CONSOLE] None.");
        has(run("mt on lobby DB fix -eta soon", "mt list"), "[CONSOLE] ● lobby [DB fix] ETA: soon");
    }

    @Test
    void historyShowsTheTenNewestEntries() {
        has(run("mt history lobby"), "[CONSOLE] No history.");
        for (int i = 1; i <= 12; i++)
            run("mt on lobby r" + i, "mt off lobby");
        List<String> out = run("mt history lobby");
        assertEquals(10, out.stream().filter(l -> l.contains("ABLED by Console")).count(), out::toString);
        assertTrue(out.get(out.size() - 1).endsWith("DISABLED by Console — Manual disable"), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.endsWith("ENABLED by Console — r8")), out::toString);
        lacks(out, "— r7");
    }

    @Test
    void proxyMaintenanceChangesThePing() throws IOException {
        run("join alice lobby", "join bob hub");
        has(run("ping"), "MOTD: A stand-in proxy | Players: 2/100");
        has(run("mt proxy on"), "[CONSOLE] Proxy-level maintenance enabled. MOTD updated.");
        has(run("ping"), "MOTD: Server Maintenance\nWe'll be back soon! | Players: 0/0");
        config("proxy-motd-max-players", "-1");
        has(run("ping"), "MOTD: Server Maintenance\nWe'll be back soon! | Players: 2/100");
        has(run("mt proxy off", "ping"), "[CONSOLE] Proxy-level maintenance disabled.", "MOTD: A stand-in proxy | Players: 2/100");
        assertTrue(log().contains("] [PROXY OFF] by Console"));
    }

    @Test
    void reloadReadsTheEditedConfig() throws IOException {
        run("mt on lobby");
        Path file = data.resolve("config.yml");
        Files.writeString(file, Files.readString(file).replace("is under maintenance.", "is closed."));
        has(run("mt reload"), "[CONSOLE] MaintenancePlus reloaded!");
        has(run("join carol lobby"), "carol was disconnected: Server lobby is closed.\nReason: ");
    }

    @Test
    void helpListsTheCommands() {
        for (String line : List.of("mt", "maintenance help", "maint nonsense"))
            has(run(line), "[CONSOLE] MaintenancePlus v2.0.0 — Commands:", "[CONSOLE] /mt reload");
    }

    @Test
    void tabCompletesSubcommandsServersPlayersAndFlags() {
        run("join alice hub", "mt on lobby", "mt bypass survival add wes");
        has(run("tab mt "), "Suggestions: on off status bypass whitelist list history reload proxy");
        has(run("tab mt o"), "Suggestions: on off");
        has(run("tab mt on "), "Suggestions: survival hub");
        has(run("tab mt off "), "Suggestions: lobby");
        has(run("tab mt bypass su"), "Suggestions: survival");
        has(run("tab mt bypass survival r"), "Suggestions: remove");
        has(run("tab mt bypass survival remove "), "Suggestions: wes");
        has(run("tab mt bypass survival add "), "Suggestions: alice");
        has(run("tab mt on hub fix -"), "Suggestions: -t -c -eta");
        has(run("tab mt proxy "), "Suggestions: on off");
    }

    @Test
    void joiningAServerInMaintenance() throws IOException {
        run("join sam hub maintenanceplus.staff", "mt on lobby DB fix -eta soon");
        List<String> out = run("join carol lobby");
        has(out, "carol was disconnected: Server lobby is under maintenance.\nReason: DB fix",
                "[sam] [Maintenance] carol tried to join lobby.");
        lacks(out, "carol is now on");
        assertTrue(log().contains("] carol tried to join lobby (maintenance). Reason: DB fix"));
        has(run("join carol lobby"), "carol was disconnected: You are connecting too frequently. Please wait.");
        assertTrue(log().contains("] Rate-limited carol (127.0.0.2) -> lobby"));
        has(run("join bob lobby maintenanceplus.bypass"), "bob is now on lobby");
        has(run("join ann lobby maintenanceplus.admin"), "ann is now on lobby");

        config("fallback-server", "hub");
        has(run("join dave lobby"), "[dave] Redirecting to hub.", "dave is now on hub");
        out = run("join erin hub", "join erin lobby");
        has(out, "[erin] Server lobby is under maintenance.\nReason: DB fix");
        lacks(out, "erin is now on lobby");
    }

    @Test
    void broadcastsAtTheIntervalAndNotWhenItIsZero() throws IOException {
        run("join alice hub", "mt on lobby");
        assertTrue(advance(Duration.ofSeconds(59)).isEmpty());
        has(advance(Duration.ofSeconds(1)), "[alice] Server lobby is currently under maintenance!");
        assertEquals(2, advance(Duration.ofMinutes(2)).size());
        config("interval-seconds", "0");
        run("mt off lobby", "mt on lobby");
        assertTrue(advance(Duration.ofMinutes(5)).isEmpty());
    }

    @Test
    void errorPaths() {
        run("join bob lobby");
        has(run("chat bob /mt on lobby"), "[bob] no_permission");
        has(run("mt status lobby"), "[CONSOLE] Maintenance: ✘ DISABLED");
        has(run("mt on"), "[CONSOLE] Usage: /maintenance on <server> [reason] [-t min] [-c min] [-eta text]");
        has(run("mt off"), "[CONSOLE] Usage: /maintenance off <server>");
        has(run("mt status"), "[CONSOLE] Usage: /maintenance status <server>");
        has(run("mt bypass lobby"), "[CONSOLE] Usage: /maintenance bypass <server> <add|remove|list> [player]");
        has(run("mt bypass lobby add"), "[CONSOLE] Provide player name.");
        has(run("mt bypass lobby remove"), "[CONSOLE] Provide player name.");
        has(run("mt bypass lobby clear"), "[CONSOLE] Unknown sub-command. Use add/remove/list.");
        has(run("mt history"), "[CONSOLE] Usage: /maintenance history <server>");
        has(run("mt proxy"), "[CONSOLE] Usage: /maintenance proxy <on|off>");
        has(run("mt proxy maybe"), "[CONSOLE] Usage: /maintenance proxy <on|off>");
        has(run("mt on nowhere"), "[CONSOLE] Server nowhere not found.");
        has(run("mt off nowhere"), "[CONSOLE] Server nowhere not found.");
        has(run("mt bypass nowhere list"), "[CONSOLE] Server nowhere not found.");
        has(run("mt off lobby"), "[CONSOLE] Not in maintenance: lobby");
        has(run("mt on lobby fix -t"), "[CONSOLE] Server lobby is now in maintenance.");
        has(run("mt on lobby"), "[CONSOLE] Already in maintenance: lobby");
        has(run("mt status lobby"), "[CONSOLE] Reason: fix");
        has(run("mt on hub -t soon -c later"), "[CONSOLE] Server hub is now in maintenance.");
    }
}
