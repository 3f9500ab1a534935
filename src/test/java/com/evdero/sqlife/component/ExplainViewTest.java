/*
 * Checks that the Oracle and PostgreSQL plan views turn flat, depth-ordered rows into a tree, show
 * the plan's plain text and fill their columns. Each test loads rows through loadExplainData on
 * the FX thread, walks the resulting TreeTableView with tree and reads column values with cell. It
 * then loads again to show that a second load replaces the first.
 */
package com.evdero.sqlife.component;

import com.evdero.common.dto.ExplainData;
import com.evdero.sqlife.component.oracle.ExplainOraView;
import com.evdero.sqlife.component.pg.ExplainPgView;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import static org.junit.jupiter.api.Assertions.assertEquals;

@ExtendWith(ApplicationExtension.class)
class ExplainViewTest extends FxRobot {

    private ExplainOraView oraView;
    private ExplainPgView pgView;

    /**
     * Both views share one scene, so the #ttvExplainTable lookup finds two tables; the tests take
     * nth(0) for the Oracle view and nth(1) for the PostgreSQL view.
     */
    @Start
    void start(Stage stage) {
        oraView = new ExplainOraView();
        pgView = new ExplainPgView();
        stage.setScene(new Scene(new HBox(oraView, pgView), 1200, 500));
        stage.show();
    }

    /**
     * The tree under the item as "label(child, child)".
     */
    private static <T> String tree(TreeItem<T> item, Function<T, String> label) {
        // Children are rendered recursively and joined with commas, and a leaf gets no
        // parentheses, so a root with leaves a and b prints as root(a, b).
        String children = item.getChildren().stream().map(c -> tree(c, label)).collect(Collectors.joining(", "));
        return label.apply(item.getValue()) + (children.isEmpty() ? "" : "(" + children + ")");
    }

    private static <T> Object cell(TreeTableView<T> table, String column, TreeItem<T> item) {
        // Matches the column by its header text; orElseThrow fails the test when no header
        // matches.
        TreeTableColumn<T, ?> col = table.getColumns().stream().filter(c -> c.getText().equals(column)).findFirst().orElseThrow();
        return col.getCellData(item);
    }

    private static ExplainData.OraDetail ora(int depth, String operation, String object) {
        ExplainData.OraDetail detail = new ExplainData.OraDetail();
        detail.setDepth(depth);
        detail.setOperation(operation);
        detail.setObjectName(object);
        // Cost is depth plus one, so a row at depth 3 must show cost 4.
        detail.setCost(depth + 1);
        return detail;
    }

    @Test
    void oracleRowsNestByDepth() {
        ExplainData data = new ExplainData();
        data.setPlainText("Plan hash value: 1");
        // Rows come in plan order, and each row nests under the nearest earlier row that is one
        // level shallower. So both depth-3 rows go under NESTED LOOPS, and the depth-2 BONUS row
        // goes under HASH JOIN.
        data.setOraDetails(List.of(ora(0, "SELECT STATEMENT", null), ora(1, "HASH JOIN", null), ora(2, "NESTED LOOPS", null),
                ora(3, "TABLE ACCESS", "EMP"), ora(3, "TABLE ACCESS", "DEPT"), ora(2, "TABLE ACCESS", "BONUS")));
        interact(() -> oraView.loadExplainData(data));

        TreeTableView<ExplainData.OraDetail> table = lookup("#ttvExplainTable").nth(0).query();
        Function<ExplainData.OraDetail, String> label = d -> d.getObjectName() != null ? d.getObjectName() : d.getOperation();
        // The root's value has neither an object name nor an operation, so its label concatenates
        // as null.
        assertEquals("null(SELECT STATEMENT(HASH JOIN(NESTED LOOPS(EMP, DEPT), BONUS)))", tree(table.getRoot(), label));
        assertEquals("Plan hash value: 1", oraView.getTaExplainText().getText());
        // Follows the first child four times: SELECT STATEMENT, HASH JOIN, NESTED LOOPS, then EMP.
        TreeItem<ExplainData.OraDetail> emp = table.getRoot().getChildren().getFirst().getChildren().getFirst().getChildren().getFirst().getChildren().getFirst();
        assertEquals("EMP", cell(table, "Object", emp));
        assertEquals(4, cell(table, "Cost", emp));

        ExplainData second = new ExplainData();
        second.setPlainText("second");
        second.setOraDetails(List.of(ora(0, "SELECT STATEMENT", null)));
        // A second load must replace both the tree and the text rather than add to them.
        interact(() -> oraView.loadExplainData(second));
        assertEquals("null(SELECT STATEMENT)", tree(table.getRoot(), label));
        assertEquals("second", oraView.getTaExplainText().getText());
    }

    private static ExplainData.PgDetail pg(int depth, String nodeType, String relation) {
        ExplainData.PgDetail detail = new ExplainData.PgDetail();
        detail.setDepth(depth);
        detail.setNodeType(nodeType);
        detail.setRelationName(relation);
        detail.setTotalCost(12.5);
        detail.setPlanRows(100L);
        detail.setParallelAware(false);
        return detail;
    }

    @Test
    void postgresNodesNestByDepth() {
        ExplainData data = new ExplainData();
        data.setPlainText("Hash Join  (cost=1.09..12.50 rows=100)");
        // The depths are 0, 1, 1, 2: emp and Hash are siblings under Hash Join, and dept nests
        // under Hash.
        data.setPgDetails(List.of(pg(0, "Hash Join", null), pg(1, "Seq Scan", "emp"), pg(1, "Hash", null), pg(2, "Seq Scan", "dept")));
        interact(() -> pgView.loadExplainData(data));

        TreeTableView<ExplainData.PgDetail> table = lookup("#ttvExplainTable").nth(1).query();
        Function<ExplainData.PgDetail, String> label = d -> d.getRelationName() != null ? d.getRelationName() : d.getNodeType();
        assertEquals("null(Hash Join(emp, Hash(dept)))", tree(table.getRoot(), label));
        assertEquals(data.getPlainText(), pgView.getTaExplainText().getText());
        TreeItem<ExplainData.PgDetail> emp = table.getRoot().getChildren().getFirst().getChildren().getFirst();
        assertEquals("emp", cell(table, "Relation", emp));
        // assertEquals compares boxed objects here, so the columns must give a Double, a Long for
        // plan rows and a Boolean; an Integer 100 would not equal 100L.
        assertEquals(12.5, cell(table, "Total cost", emp));
        assertEquals(100L, cell(table, "Plan rows", emp));
        assertEquals(false, cell(table, "Parallel aware", emp));

        // The same ExplainData is loaded again with a single row, so the tree must now hold only
        // emp.
        data.setPgDetails(List.of(pg(0, "Seq Scan", "emp")));
        interact(() -> pgView.loadExplainData(data));
        assertEquals("null(emp)", tree(table.getRoot(), label));
    }
}
