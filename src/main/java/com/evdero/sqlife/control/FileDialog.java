/*
 * Keeps a single chooser, so a title, file name and filters set earlier apply to every later
 * dialog.
 */
package com.evdero.sqlife.control;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Chooses a file to open or save through JavaFX's FileChooser.
 */
public class FileDialog {

    private final FileChooser chooser = new FileChooser();

    public void setTitle(String title) {
        chooser.setTitle(title);
    }

    public void setInitialFileName(String fileName) {
        chooser.setInitialFileName(fileName);
    }

    /**
     * This is the chooser's own list, so filters added to it appear in the dialog.
     */
    public ObservableList<FileChooser.ExtensionFilter> getExtensionFilters() {
        return chooser.getExtensionFilters();
    }

    /**
     * Returns null when the user cancels; showOpenDialog does the same.
     */
    public File showSaveDialog(Window owner) {
        return chooser.showSaveDialog(owner);
    }

    public File showOpenDialog(Window owner) {
        return chooser.showOpenDialog(owner);
    }
}
