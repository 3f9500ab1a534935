/*
 * Wraps the Preferences pane and lets StateManager save and restore the window's position and
 * size. getState copies the window's x, y, width and height into a new AppState and leaves clean
 * false. setState writes those four values back. Both methods need the pane to be in a scene that
 * is shown in a window.
 */
package com.evdero.sqlife;

import com.evdero.sqlife.base.Recoverable;
import com.evdero.sqlife.component.PrefsWindow;

import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * The main window's content: the Preferences pane. Its state is the window's place and size.
 */
public class MainWindow extends StackPane implements Recoverable {

    public MainWindow() {
        getChildren().add(new PrefsWindow());
    }

    @Override
    public Object getState() {
        Window window = getScene().getWindow();
        AppState state = new AppState();
        state.setX(window.getX());
        state.setY(window.getY());
        state.setWidth(window.getWidth());
        state.setHeight(window.getHeight());
        return state;
    }

    @Override
    public void setState(Object state) {
        AppState appState = (AppState) state;
        Window window = getScene().getWindow();
        window.setX(appState.getX());
        window.setY(appState.getY());
        window.setWidth(appState.getWidth());
        window.setHeight(appState.getHeight());
    }
}
