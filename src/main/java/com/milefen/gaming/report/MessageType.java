/*
 * Wire names for report types; toString returns the lowercase name used for msgType.
 */
package com.milefen.gaming.report;

public enum MessageType {
    EVENT("event"),
    HEARTBEAT("heartbeat");

    private String typeName;

    MessageType(String name) {
        this.typeName = name;
    }

    /**
     * Exact, case-sensitive comparison; null gives false.
     */
    public boolean matches(String type) {
        return typeName.equals(type);
    }

    @Override
    public String toString() {
        return typeName;
    }
}
