/*
 * A JavaFX control whose look and input handling come from TagInputSkin. The control itself only
 * holds two properties: the tag list and the placeholder text.
 */
package com.evdero.sqlife.control;

import com.evdero.sqlife.control.skin.TagInputSkin;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A text field that turns each typed word into a removable tag.
 */
public class TagInput extends Control {

    /**
     * Starts as an empty observable list, and changing it notifies any listeners.
     */
    private final ListProperty<String> tags = new SimpleListProperty<>(this, "tags", FXCollections.observableArrayList());
    /**
     * Null until it is set.
     */
    private final StringProperty placeholder = new SimpleStringProperty(this, "placeholder");

    public ListProperty<String> tagsProperty() {
        return tags;
    }

    public StringProperty placeholderProperty() {
        return placeholder;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new TagInputSkin(this);
    }
}
