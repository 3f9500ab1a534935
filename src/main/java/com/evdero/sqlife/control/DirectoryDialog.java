/*
 * Keeps a single chooser, so a title and initial folder set earlier apply to every later
 * showDialog.
 */
package com.evdero.sqlife.control;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * Chooses a folder through JavaFX's DirectoryChooser.
 */
public class DirectoryDialog {

    private final DirectoryChooser chooser = new DirectoryChooser();

    public void setTitle(String title) {
        chooser.setTitle(title);
    }

    public void setInitialDirectory(File directory) {
        chooser.setInitialDirectory(directory);
    }

    /**
     * Returns null when the user cancels.
     */
    public File showDialog(Window owner) {
        return chooser.showDialog(owner);
    }
}
