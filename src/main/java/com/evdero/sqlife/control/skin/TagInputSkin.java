/*
 * Draws a TagInput as removable chips in a wrapping flow pane that ends with a text field, inside
 * a vertically scrolling pane with a clear-all button over its top-right corner. Each user action
 * only edits the control's tags list: Enter or Space in the field, Backspace on an empty field, a
 * chip's remove button and the clear button. A listener on that list then adds or redraws chips,
 * so the list decides what is shown. After construction the text field stays the container's last
 * child, with chips before it.
 */
package com.evdero.sqlife.control.skin;

import com.evdero.sqlife.control.TagInput;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class TagInputSkin extends SkinBase<TagInput> {

  private final FlowPane tagContainer = new FlowPane();
  private final TextField inputField;
  private final ScrollPane scrollPane;
  private final Button clearButton;

  public TagInputSkin(TagInput control) {
    super(control);
    tagContainer.setHgap(5);
    tagContainer.setVgap(5);
    // The 30-pixel right inset keeps chips and text from running under the clear button that sits
    // over the top-right corner.
    tagContainer.setPadding(new Insets(5, 30, 5, 5));
    tagContainer.getStyleClass().add("tag-container");

    inputField = new TextField();
    inputField.getStyleClass().add("tag-input-field");
    inputField.promptTextProperty().bind(control.placeholderProperty());

    // Add initial tags
    for (String tag : control.tagsProperty()) {
      // The field is not in the container yet, so the lookup gives -1 and each chip is appended in
      // list order; the field is appended after them.
      addTagNode(tag);
    }

    // Add input field at the end
    tagContainer.getChildren().add(inputField);

    // Wrap in ScrollPane
    scrollPane = new ScrollPane(tagContainer);
    // With the content fitted to the viewport width and no horizontal bar, the flow pane wraps
    // chips onto new rows instead of widening.
    scrollPane.setFitToWidth(true);
    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    scrollPane.getStyleClass().add("tag-scroll-pane");

    // Allow TagInput to grow with content
    scrollPane.setPrefHeight(Region.USE_COMPUTED_SIZE);
    scrollPane.setMaxHeight(Region.USE_PREF_SIZE);

    clearButton = new Button();
    clearButton.getStyleClass().add("tag-clear-button");

    // Set close-circle icon
    FontIcon clearIcon = new FontIcon(MaterialDesignC.CLOSE_CIRCLE);
    clearIcon.setIconSize(16);
    clearButton.setGraphic(clearIcon);

    clearButton.setOnAction(
        e -> {
          // Clearing the list fires the listener's removal branch, which drops every chip; the
          // typed text is cleared separately.
          control.tagsProperty().clear();
          inputField.clear();
        });

    // Bind visibility to tags list
    clearButton.visibleProperty().bind(Bindings.isNotEmpty(control.tagsProperty()));
    // Tying managed to visible means the hidden button takes no layout space while the list is
    // empty.
    clearButton.managedProperty().bind(clearButton.visibleProperty());

    // Stack ScrollPane and clear button
    StackPane stack = new StackPane();
    stack.getChildren().addAll(scrollPane, clearButton);

    // Position the button at the top-right corner
    StackPane.setAlignment(clearButton, Pos.TOP_RIGHT);
    StackPane.setMargin(clearButton, new Insets(5, 5, 0, 0));

    // Input field key handling. A filter runs before the field acts on the key, so Backspace sees
    // the text as it was before the key.
    inputField.addEventFilter(
        KeyEvent.KEY_PRESSED,
        e -> {
          // Backspace with typed text is left to the field to delete a character; only on an empty
          // field does it remove the last tag.
          if (e.getCode() == KeyCode.BACK_SPACE && inputField.getText().isEmpty()) {
            if (!control.tagsProperty().isEmpty()) {
              int lastIndex = control.tagsProperty().size() - 1;
              control.tagsProperty().remove(lastIndex);
            }
          } else if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) {
            // Text is trimmed first, so "  sql " plus Enter adds the tag sql and blank text adds
            // nothing; duplicates are not checked and get their own chip.
            String tagText = inputField.getText().trim();
            if (!tagText.isEmpty()) {
              control.tagsProperty().add(tagText);
              inputField.clear();
            }
            // Consumed even when nothing is added, so the field's own handling of the key press
            // does not run.
            e.consume();
          }
        });

    // Listen for tag list changes
    control
        .tagsProperty()
        .addListener(
            (ListChangeListener<String>)
                change -> {
                  while (change.next()) {
                    // A pure addition inserts its chips just before the field, after all existing
                    // chips, whatever list index it had; a replacement also reports a removal and
                    // so takes the rebuild branch.
                    if (change.wasAdded() && !change.wasReplaced()) {
                      for (String tag : change.getAddedSubList()) {
                        addTagNode(tag, tagContainer.getChildren().indexOf(inputField));
                      }
                      scrollToBottom();
                    } else if (change.wasRemoved()) {
                      // Any removal, a replacement included, redraws every chip from the list
                      // rather than locating the removed nodes.
                      rebuildTags();
                    }
                  }
                });

    getChildren().add(stack);
  }

  private void addTagNode(String tag) {
    // Puts the chip right before the text field, or at the end while the field is not yet in the
    // container.
    addTagNode(tag, tagContainer.getChildren().indexOf(inputField));
  }

  private void addTagNode(String tag, int index) {
    HBox tagNode = createTagNode(tag);

    // An index of -1 or equal to the child count falls to the lookup below.
    if (index >= 0 && index < tagContainer.getChildren().size()) {
      tagContainer.getChildren().add(index, tagNode);
    } else {
      int inputIndex = tagContainer.getChildren().indexOf(inputField);
      if (inputIndex >= 0) {
        tagContainer.getChildren().add(inputIndex, tagNode);
      } else {
        tagContainer.getChildren().add(tagNode);
      }
    }
  }

  private HBox createTagNode(String tag) {
    HBox tagBox = new HBox(5);
    tagBox.setAlignment(Pos.CENTER);
    tagBox.getStyleClass().add("tag");
    tagBox.setPadding(new Insets(2, 8, 2, 8));

    Label tagLabel = new Label(tag);
    tagLabel.getStyleClass().add("tag-label");

    Button removeButton = new Button();
    removeButton.getStyleClass().addAll("tag-remove-button");

    // Set close icon
    FontIcon closeIcon = new FontIcon(MaterialDesignC.CLOSE);
    closeIcon.setIconSize(12);
    removeButton.setGraphic(closeIcon);

    // remove(Object) drops the first equal entry, so with duplicate tags either chip removes the
    // first; the listener's rebuild then redraws from the list.
    removeButton.setOnAction(e -> getSkinnable().tagsProperty().remove(tag));

    tagBox.getChildren().addAll(tagLabel, removeButton);
    return tagBox;
  }

  private void rebuildTags() {
    // Drops every chip and re-inserts one per tag before the field in list order; tags a, b with a
    // removed leave chip b, then the field.
    tagContainer.getChildren().removeIf(node -> node != inputField);
    for (String tag : getSkinnable().tagsProperty()) {
      HBox tagNode = createTagNode(tag);
      int index = tagContainer.getChildren().indexOf(inputField);
      tagContainer.getChildren().add(index, tagNode);
    }
  }

  private void scrollToBottom() {
    // Deferred until the current event handling ends, once the new chip is in the content.
    Platform.runLater(() -> scrollPane.setVvalue(scrollPane.getVmax()));
  }
}
