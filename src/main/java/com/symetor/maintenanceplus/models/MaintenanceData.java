/*
 * Holds the state of one maintenance window for a server: its reason, an ETA string, who enabled
 * it, two minute settings and the creation time. All of these are fixed once built, while a
 * history of timestamped actions keeps growing through addHistory.
 */
package com.symetor.maintenanceplus.models;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class MaintenanceData {

    private final String  server;
    private final String  reason;
    private final String  eta;
    private final String  enabledBy;
    /**
     * Not passed in: the constructor stamps it with Instant.now(), so it records when this object
     * was built.
     */
    private final Instant enabledAt;
    private final int     autoDismissMinutes;
    private final int     countdownMinutes;

    public record HistoryEntry(Instant at, String action, String actor, String reason) {}

    /**
     * Starts empty and gains entries in call order.
     */
    private final List<HistoryEntry> history = new ArrayList<>();

    public MaintenanceData(String server, String reason, String eta, String enabledBy,
                           int autoDismissMinutes, int countdownMinutes) {
        this.server             = server;
        this.reason             = reason;
        this.eta                = eta;
        this.enabledBy          = enabledBy;
        this.enabledAt          = Instant.now();
        this.autoDismissMinutes = autoDismissMinutes;
        this.countdownMinutes   = countdownMinutes;
    }

    public String  getServer()             { return server; }
    public String  getReason()             { return reason; }
    public String  getEta()                { return eta; }
    public String  getEnabledBy()          { return enabledBy; }
    public Instant getEnabledAt()          { return enabledAt; }
    public int     getAutoDismissMinutes() { return autoDismissMinutes; }
    public int     getCountdownMinutes()   { return countdownMinutes; }
    /**
     * Returns the backing list itself, so a caller's changes alter this object's history.
     */
    public List<HistoryEntry> getHistory() { return history; }

    public void addHistory(String action, String actor, String reason) {
        // Each entry's time is taken here, at the moment of the call.
        history.add(new HistoryEntry(Instant.now(), action, actor, reason));
    }
}
