/*
 * Drives a TagInput control on a real JavaFX stage through TestFX, typing, pressing keys and
 * clicking its parts, then checks both the observable tag list and the order of nodes in its
 * container. The start method builds a new control before each test. The shown helper reads the
 * rendered chips, so each test can compare the model with what is actually displayed.
 */
package com.evdero.sqlife.control;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(ApplicationExtension.class)
class TagInputTest extends FxRobot {

    /**
     * Set in start and used by the tests to reach tagsProperty directly, alongside the lookups by
     * style class.
     */
    private TagInput tagInput;

    @Start
    void start(Stage stage) {
        tagInput = new TagInput();
        // The placeholder is expected to reach the inner text field as its prompt text, which the
        // first test checks.
        tagInput.placeholderProperty().set("Add a tag");
        stage.setScene(new Scene(tagInput, 400, 120));
        stage.show();
    }

    /**
     * The chips' texts and the field, in the order they show.
     */
    private List<String> shown() {
        // Each child of the container is either the text field or a chip holding a .tag-label. The
        // field is mapped to the marker "[field]", so a test can assert that it sits after every
        // chip.
        FlowPane container = lookup(".tag-container").query();
        return container.getChildren().stream()
                .map(n -> n instanceof TextField ? "[field]" : ((Label) n.lookup(".tag-label")).getText())
                .toList();
    }

    @Test
    void typedWordsBecomeChipsBeforeTheField() {
        // Both SPACE and ENTER commit the word typed so far: "db" is committed by the space and
        // "sql" by the enter.
        clickOn(".tag-input-field").write("db").type(KeyCode.SPACE).write("sql").type(KeyCode.ENTER);
        assertEquals(List.of("db", "sql"), tagInput.tagsProperty());
        assertEquals(List.of("db", "sql", "[field]"), shown());
        assertEquals("", lookup(".tag-input-field").<TextField>query().getText());
        assertEquals("Add a tag", lookup(".tag-input-field").<TextField>query().getPromptText());

        // Input that is only whitespace commits no tag, so the list stays at two entries.
        write("   ").type(KeyCode.ENTER);
        assertEquals(List.of("db", "sql"), tagInput.tagsProperty());
    }

    @Test
    void tagsAreRemovedByBackspaceTheirButtonAndClear() {
        // The list drives the scene graph, so it is changed on the FX thread through interact.
        interact(() -> tagInput.tagsProperty().setAll("a", "b", "c"));
        // The two backspaces only erase "xy". A tag goes only when backspace is pressed in an
        // already empty field, which happens next and removes "c".
        clickOn(".tag-input-field").write("xy").type(KeyCode.BACK_SPACE, KeyCode.BACK_SPACE);
        assertEquals(List.of("a", "b", "c"), tagInput.tagsProperty());
        assertEquals("", lookup(".tag-input-field").<TextField>query().getText());
        type(KeyCode.BACK_SPACE);
        assertEquals(List.of("a", "b"), tagInput.tagsProperty());

        // query returns the first matching button, which belongs to chip "a", so only "b" is left.
        clickOn(lookup(".tag-remove-button").<Node>query());
        assertEquals(List.of("b"), tagInput.tagsProperty());
        assertEquals(List.of("b", "[field]"), shown());

        // The clear button is visible while tags exist and is hidden once clearing empties the
        // list.
        Node clear = lookup(".tag-clear-button").query();
        assertTrue(clear.isVisible());
        clickOn(clear);
        assertTrue(tagInput.tagsProperty().isEmpty());
        assertEquals(List.of("[field]"), shown());
        assertFalse(clear.isVisible());
    }

    @Test
    void chipsFollowAReplacedList() {
        interact(() -> tagInput.tagsProperty().setAll("one"));
        // Replacing the whole list must drop the chip for "one" rather than append to it. The set
        // call then checks that a single replaced element is redrawn in place.
        interact(() -> tagInput.tagsProperty().setAll("p", "q"));
        assertEquals(List.of("p", "q", "[field]"), shown());
        interact(() -> tagInput.tagsProperty().set(0, "z"));
        assertEquals(List.of("z", "q", "[field]"), shown());
    }
}
