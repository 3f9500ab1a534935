/*
 * Shows a PostgreSQL execution plan as plain text in a text area and as a tree of plan nodes in a
 * tree table, with one column per node property including its depth. Loading the FXML layout with
 * this object as root and controller injects the annotated fields and runs initialize, which binds
 * the columns. loadExplainData rebuilds the tree from the flat, depth-tagged node list on every
 * call and discards any earlier plan.
 */
package com.evdero.sqlife.component.pg;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainPgView extends ExplainView {

  @Getter @FXML private TextArea taExplainText;

  @FXML private TreeTableView<ExplainData.PgDetail> ttvExplainTable;

  @FXML private TreeTableColumn<ExplainData.PgDetail, String> ttcNodeType;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Boolean> ttcParallelAware;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Boolean> ttcAsyncCapable;
  @FXML private TreeTableColumn<ExplainData.PgDetail, String> ttcJoinType;
  @FXML private TreeTableColumn<ExplainData.PgDetail, String> ttcRelationName;
  @FXML private TreeTableColumn<ExplainData.PgDetail, String> ttcAlias;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Double> ttcStartupCost;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Double> ttcTotalCost;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Long> ttcPlanRows;
  @FXML private TreeTableColumn<ExplainData.PgDetail, Integer> ttcDepth;

  public ExplainPgView() {
    FXMLLoader loader =
        new FXMLLoader(
            getClass().getResource("explain-pg-view.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      // The error is only logged, so the annotated fields stay unset if the layout cannot load.
      log.error("Load FXML failed", e);
    }
  }

  @FXML
  public void initialize() {
    // Names must match a property method or getter of the node class; an unmatched name leaves
    // that column blank.
    ttcNodeType.setCellValueFactory(new TreeItemPropertyValueFactory<>("nodeType"));
    ttcParallelAware.setCellValueFactory(new TreeItemPropertyValueFactory<>("parallelAware"));
    ttcAsyncCapable.setCellValueFactory(new TreeItemPropertyValueFactory<>("asyncCapable"));
    ttcJoinType.setCellValueFactory(new TreeItemPropertyValueFactory<>("joinType"));
    ttcRelationName.setCellValueFactory(new TreeItemPropertyValueFactory<>("relationName"));
    ttcAlias.setCellValueFactory(new TreeItemPropertyValueFactory<>("alias"));
    ttcStartupCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("startupCost"));
    ttcTotalCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("totalCost"));
    ttcPlanRows.setCellValueFactory(new TreeItemPropertyValueFactory<>("planRows"));
    ttcDepth.setCellValueFactory(new TreeItemPropertyValueFactory<>("depth"));
  }

  @Override
  public void loadExplainData(ExplainData explainData) {
    taExplainText.setText(explainData.getPlainText());

    // An empty node is the placeholder parent of the top-level nodes; a collapsed root would hide
    // every node.
    TreeItem<ExplainData.PgDetail> root = new TreeItem<>(new ExplainData.PgDetail());
    root.setExpanded(true); // ❗ ROOT must expand
    ttvExplainTable.setRoot(root);

    // Stack index d holds the parent for a node of depth d, so depth-0 nodes go under the root;
    // nodes must come parent-first, with depths of 0 or more.
    List<TreeItem<ExplainData.PgDetail>> stack = new ArrayList<>();
    stack.add(root);

    for (ExplainData.PgDetail node : explainData.getPgDetails()) {
      int targetDepth = node.getDepth();

      // For depths 0,1,1 the second depth-1 node finds three items, pops one and joins the depth-0
      // node as a sibling of the first. A depth that skips levels attaches to the deepest item.
      while (targetDepth < stack.size() - 1) {
        stack.removeLast();
      }

      TreeItem<ExplainData.PgDetail> item = new TreeItem<>(node);
      item.setExpanded(true);
      stack.getLast().getChildren().add(item);

      // Every item is pushed, so it becomes the parent of the deeper rows that follow.
      if (targetDepth >= stack.size() - 1) {
        stack.add(item);
      }
    }
  }
}
