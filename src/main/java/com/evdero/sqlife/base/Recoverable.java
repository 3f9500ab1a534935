package com.evdero.sqlife.base;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * A part of the program whose state StateManager saves and restores.
 */
public interface Recoverable {

    Object getState();

    void setState(Object state);

    /**
     * The main window's bounds; clean is set only by a clean exit.
     */
    @Data
    class AppState implements Serializable {
        @Serial
        private static final long serialVersionUID = 1L;

        private boolean clean;
        private double x;
        private double y;
        private double width;
        private double height;
    }
}
