package com.evdero.sqlife;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class UIUtil {

    /**
     * The vvalue (0..1) that brings the node's top to the top of the viewport.
     */
    public static double scrollOffset(ScrollPane scrollPane, Node node) {
        Node content = scrollPane.getContent();
        Bounds bounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
        double scrollable = content.getBoundsInLocal().getHeight() - scrollPane.getViewportBounds().getHeight();
        if (scrollable <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, bounds.getMinY() / scrollable));
    }

    /**
     * True when a narrow and a wide letter have the same width in the family.
     */
    public static boolean isMonospaced(String family) {
        Font font = Font.font(family, 12);
        return width("i", font) == width("W", font);
    }

    private static double width(String letter, Font font) {
        Text text = new Text(letter);
        text.setFont(font);
        return text.getLayoutBounds().getWidth();
    }
}
