/*
 * Exercises SqlTools' statement splitting, its semicolon search around a cursor and its completion
 * suggestions, using short literal SQL texts whose expected offsets are counted by hand.
 * getSuggestion2 and getSuggestion are both checked against the same inputs.
 */
package com.evdero.sqlife.utils;

import com.evdero.sqlife.dto.Suggestion;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SqlToolsTest {

    @Test
    void splitKeepsQuotesAndBlocksTogether() {
        // Each piece keeps its own semicolon, and the newline after it starts the next piece. The
        // quoted ';' does not split.
        assertEquals(List.of("select 1;", "\nselect ';' from dual;"), SqlTools.split("select 1;\nselect ';' from dual;"));
        String block = "DECLARE\n x NUMBER;\nBEGIN\n x := 1;\nEND;";
        // Semicolons inside a DECLARE/BEGIN/END block stay in one piece that ends at END;.
        assertEquals(List.of(block, "\nselect 1 from dual;"), SqlTools.split(block + "\nselect 1 from dual;"));
        String nested = "BEGIN\n  BEGIN\n    null;\n  END;\n  x := 2;\nEND;";
        // The inner END; closes only the nested block, so the split waits for the outer END;.
        assertEquals(List.of(nested, "\nselect 2 from dual;"), SqlTools.split(nested + "\nselect 2 from dual;"));
        // A trailing statement with no semicolon still comes back as its own piece, here without
        // the preceding newline.
        assertEquals(List.of("select 1 from dual;", "select 2 from dual"), SqlTools.split("select 1 from dual;\nselect 2 from dual"));
    }

    @Test
    void aSlashLineEndsAFunction() {
        // A line holding only "/" ends the function. The piece keeps "/\n", and the next piece
        // starts right after it.
        String function = "CREATE OR REPLACE FUNCTION f RETURN NUMBER IS\nBEGIN\n RETURN 1;\nEND f;\n/\n";
        assertEquals(List.of(function, "select 1 from dual;"), SqlTools.split(function + "select 1 from dual;"));
    }

    @Test
    void semicolonsAroundTheCursorSkipQuotes() {
        // Counting characters, the quoted semicolon is at 8, the one after "a" at 17 and the last
        // at 27. From 12 backwards only the quoted one lies before the cursor, so the result is
        // -1.
        String text = "select ';' from a; select 2;";
        assertEquals(17, SqlTools.indexOfSemicolon(text, 0));
        assertEquals(27, SqlTools.indexOfSemicolon(text, 18));
        assertEquals(17, SqlTools.lastIndexOfSemicolon(text, 25));
        assertEquals(-1, SqlTools.lastIndexOfSemicolon(text, 12));

        // The semicolons are at 8, 21 (after null), 26 (END;) and 36. Both searches pass over the
        // block's semicolons, 21 and 26, in either direction.
        String block = "select 1;\nBEGIN\n null;\nEND;\nselect 2;";
        assertEquals(36, SqlTools.indexOfSemicolon(block, 9));
        assertEquals(8, SqlTools.lastIndexOfSemicolon(block, 27));
    }

    @Test
    void suggestionsFindTheTableOfAnAlias() {
        String query = "select * from hr.emp e where e.";
        // The alias e after the dot resolves back to hr.emp. The field name is empty because
        // nothing has been typed after the dot.
        Suggestion alias = SqlTools.getSuggestion2(query, query.length(), 3);
        assertEquals("e", alias.getDatasource());
        assertEquals("hr", alias.getSchemaName());
        assertEquals("emp", alias.getTableName());
        assertEquals("", alias.getFieldName());

        // The cursor is inside the column list, and "na" starts at 23, just after "(id, ".
        String insert = "insert into hr.emp(id, na";
        Suggestion column = SqlTools.getSuggestion2(insert, insert.length(), 0);
        assertEquals("hr", column.getSchemaName());
        assertEquals("emp", column.getTableName());
        assertEquals("na", column.getFieldName());
        assertEquals(23, column.getFieldStart());

        // "select 1 from dual;\n" takes offsets 0 to 19, so "dn" spans 37 to 39 on the second
        // line. The first statement plays no part in the result.
        String laterLine = "select 1 from dual;\ninsert into dept(dn)\nvalues (1);";
        Suggestion later = SqlTools.getSuggestion2(laterLine, 39, 0);
        assertEquals("dept", later.getTableName());
        assertEquals("dn", later.getFieldName());
        assertEquals(37, later.getFieldStart());
        assertEquals(39, later.getFieldEnd());

        Suggestion word = SqlTools.getSuggestion2("select nam", 10, 0);
        assertEquals("", word.getDatasource());
        assertEquals("nam", word.getFieldName());
        // The cursor right after the bare keyword select yields no suggestion at all.
        assertNull(SqlTools.getSuggestion2("select", 6, 0));

        Suggestion oneStage = SqlTools.getSuggestion(query + "na", query.length() + 2, 3);
        assertEquals("e", oneStage.getDatasource());
        assertEquals("hr", oneStage.getSchemaName());
        assertEquals("emp", oneStage.getTableName());
        assertEquals("na", oneStage.getFieldName());
        Suggestion oneStageInsert = SqlTools.getSuggestion(laterLine, 39, 0);
        // For an unqualified table, the one-stage variant reports the schema as null rather than
        // empty.
        assertNull(oneStageInsert.getSchemaName());
        assertEquals("dept", oneStageInsert.getTableName());
        assertEquals(37, oneStageInsert.getFieldStart());
        Suggestion oneStageWord = SqlTools.getSuggestion("select nam", 10, 0);
        assertEquals("", oneStageWord.getDatasource());
        assertEquals("nam", oneStageWord.getFieldName());
    }
}
