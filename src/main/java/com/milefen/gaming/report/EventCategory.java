package com.milefen.gaming.report;

/**
 * Four event categories: error, app, ad and game.
 */
public enum EventCategory {
    ErrorEvent,
    AppEvent,
    AdEvent,
    GameEvent
}
