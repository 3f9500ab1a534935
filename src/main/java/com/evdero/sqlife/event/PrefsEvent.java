/*
 * Defines one event class with a tree of event types: ANY sits under Event.ANY, and each setting's
 * type sits under ANY. A handler added for ANY receives every subtype, while a handler added for a
 * single type, such as FONT_CHANGE, receives only that kind. The event carries no data beyond its
 * type, so a handler must read the new value from somewhere else.
 */
package com.evdero.sqlife.event;

import java.io.Serial;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired by the Preferences pane when a setting that other parts follow has changed.
 */
public class PrefsEvent extends Event {
    @Serial
    private static final long serialVersionUID = 1L;

    public static final EventType<PrefsEvent> ANY = new EventType<>(Event.ANY, "PREFS");
    public static final EventType<PrefsEvent> KEY_MAPPING = new EventType<>(ANY, "KEY_MAPPING");
    public static final EventType<PrefsEvent> CLEAR_RECENT_FILES = new EventType<>(ANY, "CLEAR_RECENT_FILES");
    public static final EventType<PrefsEvent> THEME_CHANGE = new EventType<>(ANY, "THEME_CHANGE");
    public static final EventType<PrefsEvent> PROVIDER_CHANGE = new EventType<>(ANY, "PROVIDER_CHANGE");
    public static final EventType<PrefsEvent> SHOW_COMMENT = new EventType<>(ANY, "SHOW_COMMENT");
    public static final EventType<PrefsEvent> FONT_CHANGE = new EventType<>(ANY, "FONT_CHANGE");
    public static final EventType<PrefsEvent> LINE_WRAP = new EventType<>(ANY, "LINE_WRAP");
    public static final EventType<PrefsEvent> AUTO_INDENT = new EventType<>(ANY, "AUTO_INDENT");
    public static final EventType<PrefsEvent> TAB_SIZE_CHANGE = new EventType<>(ANY, "TAB_SIZE_CHANGE");
    public static final EventType<PrefsEvent> USE_SPACE = new EventType<>(ANY, "USE_SPACE");
    public static final EventType<PrefsEvent> WORKSPACE_CHANGE = new EventType<>(ANY, "WORKSPACE_CHANGE");

    /**
     * Only the type is stored here; the source and target are filled in when the event is fired.
     */
    public PrefsEvent(EventType<PrefsEvent> eventType) {
        super(eventType);
    }
}
