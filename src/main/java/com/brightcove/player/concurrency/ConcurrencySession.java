/*
 * Holds one concurrency session as read from the service. The public field-name constants are the
 * JSON keys that ActiveSessionsGetterTask reads to fill each instance through the full
 * constructor. Getters and setters expose each value unchanged.
 */
package com.brightcove.player.concurrency;

/**
 * Concurrency session.
 */
public class ConcurrencySession {

    /**
     * Stopped field.
     */
    public static final String ACTIVE_FIELD = "stopped";

    /**
     * End viewer ID field.
     */
    public static final String END_VIEWER_ID_FIELD = "end_viewer_id";

    /**
     * Last seen field.
     */
    public static final String LAST_SEEN_FIELD = "last_seen";

    /**
     * Session ID field.
     */
    public static final String SESSION_ID_FIELD = "session_id";

    /**
     * Session TTL field.
     */
    public static final String SESSION_TTL_FIELD = "session_ttl";

    /**
     * Every field keeps the value exactly as read from the session JSON, and nothing is checked or
     * parsed here.
     */
    private String endViewerID;
    private String sessionID;
    /**
     * Kept as a string; any timestamp format is left to the caller.
     */
    private String lastSeen;
    /**
     * Filled from the "stopped" key by ActiveSessionsGetterTask.
     */
    private boolean active;
    /**
     * Kept as a string as read, not converted to a number.
     */
    private String sessionTTL;

    /**
     * Leaves the strings null and active false until the setters run.
     */
    public ConcurrencySession() {
    }

    public ConcurrencySession(String endViewerID, String sessionID, String lastSeen, boolean active, String sessionTTL) {
        this.endViewerID = endViewerID;
        this.sessionID = sessionID;
        this.lastSeen = lastSeen;
        this.active = active;
        this.sessionTTL = sessionTTL;
    }

    public String getEndViewerID() {
        return endViewerID;
    }

    public void setEndViewerID(String endViewerID) {
        this.endViewerID = endViewerID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSessionTTL() {
        return sessionTTL;
    }

    public void setSessionTTL(String sessionTTL) {
        this.sessionTTL = sessionTTL;
    }

}
