package com.evdero.sqlife.base;

import com.evdero.common.dto.ExplainData;

import javafx.scene.layout.VBox;

/**
 * A pane that shows an execution plan; each database has its own view.
 */
public abstract class ExplainView extends VBox {

    public abstract void loadExplainData(ExplainData explainData);
}
