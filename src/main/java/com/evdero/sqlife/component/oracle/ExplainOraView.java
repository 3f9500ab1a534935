/*
 * Shows an Oracle execution plan twice: as plain text in a text area and as a tree of plan rows in
 * a tree table. The constructor loads the FXML layout with this object as both root and
 * controller. That injects the annotated fields and lets initialize bind each column to a row
 * property. Each loadExplainData call rebuilds the tree from the flat, depth-tagged row list and
 * replaces any earlier plan.
 */
package com.evdero.sqlife.component.oracle;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.base.ExplainView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExplainOraView extends ExplainView {

  @Getter @FXML private TextArea taExplainText;

  @FXML private TreeTableView<ExplainData.OraDetail> ttvExplainTable;

  @FXML private TreeTableColumn<ExplainData.OraDetail, Integer> ttcId;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcOperation;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcOptions;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcObjectOwner;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcObjectName;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcObjectType;
  @FXML private TreeTableColumn<ExplainData.OraDetail, String> ttcOptimizer;
  @FXML private TreeTableColumn<ExplainData.OraDetail, Integer> ttcCost;
  @FXML private TreeTableColumn<ExplainData.OraDetail, Integer> ttcCardinality;
  @FXML private TreeTableColumn<ExplainData.OraDetail, Integer> ttcBytes;
  @FXML private TableView<ExplainData.OraDetail> explainTable;

  public ExplainOraView() {
    FXMLLoader loader =
        new FXMLLoader(getClass().getResource("explain-ora-view.fxml"), ResourceBundleHolder.bundle);
    loader.setRoot(this);
    loader.setController(this);

    try {
      loader.load();
    } catch (IOException e) {
      // On failure the error is only logged, and the annotated fields stay unset for later calls.
      log.error("Load FXML failed", e);
    }
  }

  @FXML
  public void initialize() {
    // Each factory reads the named property of the row held by the tree item, through a matching
    // property method or getter; a name that matches neither leaves the column blank.
    ttcId.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));
    ttcOperation.setCellValueFactory(new TreeItemPropertyValueFactory<>("operation"));
    ttcOptions.setCellValueFactory(new TreeItemPropertyValueFactory<>("options"));
    ttcObjectOwner.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectOwner"));
    ttcObjectName.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectName"));
    ttcObjectType.setCellValueFactory(new TreeItemPropertyValueFactory<>("objectType"));
    ttcOptimizer.setCellValueFactory(new TreeItemPropertyValueFactory<>("optimizer"));
    ttcCost.setCellValueFactory(new TreeItemPropertyValueFactory<>("cost"));
    ttcCardinality.setCellValueFactory(new TreeItemPropertyValueFactory<>("cardinality"));
    ttcBytes.setCellValueFactory(new TreeItemPropertyValueFactory<>("bytes"));
  }

  @Override
  public void loadExplainData(ExplainData explainData) {
    taExplainText.setText(explainData.getPlainText());

    // The root carries an empty row as the placeholder parent of the top-level steps; if it were
    // collapsed, no row would show.
    TreeItem<ExplainData.OraDetail> root = new TreeItem<>(new ExplainData.OraDetail());
    root.setExpanded(true); // ❗ ROOT must expand
    ttvExplainTable.setRoot(root);

    // Stack of items from the root to the last row added; index d is the parent of a row of depth
    // d, so depth-0 rows hang under the root. Rows must arrive parent-first, with depths of 0 or
    // more.
    List<TreeItem<ExplainData.OraDetail>> stack = new ArrayList<>();
    stack.add(root);

    for (ExplainData.OraDetail node : explainData.getOraDetails()) {
      int targetDepth = node.getDepth();

      // Pops back to the row's level. For depths 0,1,2,1 the stack holds four items when the last
      // row arrives and drops to two, so that row joins the depth-0 row. A depth that skips levels
      // attaches to the deepest item.
      while (targetDepth < stack.size() - 1) {
        stack.removeLast();
      }

      TreeItem<ExplainData.OraDetail> item = new TreeItem<>(node);
      item.setExpanded(true);
      stack.getLast().getChildren().add(item);

      // Every item is pushed, so it becomes the parent of the deeper rows that follow.
      if (targetDepth >= stack.size() - 1) {
        stack.add(item);
      }
    }
  }
}
