package com.evdero.sqlife.utils;

import com.evdero.sqlife.dto.Suggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that scan SQL text with regular expressions to split statements, find statement
 * boundaries around a cursor and build completion suggestions.
 */
public class SqlTools {
    /**
     * Joined without escaping into the PATTERNS alternation, so every entry must be a plain word
     * with no regex metacharacters. getSuggestion2 also compares against this list, ignoring case.
     */
    public static final List<String> KEYWORDS = Arrays.asList(
            "with", "as", "select", "update", "delete", "from", "to", "where", "order", "asc", "desc", "group", "by", "and", "or", "having",
            "call", "merge", "for", "loop", "truncate", "replace", "alter", "create", "drop", "grant", "revoke", "insert", "into","each","row",
            "values", "on", "rename", "set", "view", "index", "table", "tablespace", "column", "procedure", "function", "directory",
            "synonym", "trigger", "sequence", "package", "after", "before", "temporary", "global", "using", "default", "add", "alias", "constraint",
            "check", "unique", "primary", "foreign", "key", "references", "materialized", "refresh", "fast", "not", "null", "is",
            "in", "out", "like", "between", "exists", "any", "all", "union", "intersect", "minus", "join", "inner", "outer",
            "left", "right", "full", "cross", "partition", "over", "distinct", "if", "elsif", "case", "when", "then", "else",
            "begin", "end", "commit", "rollback", "declare", "comment", "execute", "immediate","varchar2","varchar","char","number","date","timestamp","clob","blob","pctfree","initrans","maxtrans","storage","initial","next","minextents","maxextents","unlimited","show"
    );

    public static final Pattern PATTERNS = Pattern.compile(
            "(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
                    + "|(?<STRING>'.*?')"
                    + "|(?<NUMBER>\\b\\d+\\b)"
                    + "|(?<COMMENT>(--.*)|(/\\*)|(\\*/))"
                    + "|(?<OPERATOR>[+\\-*/=<>!&|])", Pattern.CASE_INSENSITIVE);

    /**
     * The keyword must be followed by exactly one whitespace character at the end of the scanned
     * text. split tests after every character, so this fires once, on the character right after
     * DECLARE.
     */
    static final Pattern DECLARE_PATTERN
            = Pattern.compile(".*\\bDECLARE\\s$", Pattern.CASE_INSENSITIVE);
    static final Pattern BEGIN_PATTERN
            = Pattern.compile(".*\\bBEGIN\\s\\z", Pattern.CASE_INSENSITIVE);
    static final Pattern END_PATTERN
            = Pattern.compile(".*\\bEND;\\z", Pattern.CASE_INSENSITIVE);
    static final Pattern END_PATTERN2
            = Pattern.compile("(^|\\s)(/)(\\s)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * OR REPLACE is optional. The same trailing-whitespace rule as DECLARE_PATTERN applies.
     */
    static final Pattern FUNCTION_PATTERN
            = Pattern.compile(".*\\bCREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s$", Pattern.CASE_INSENSITIVE);
    static final Pattern PROCEDURE_PATTERN
            = Pattern.compile(".*\\bCREATE\\s+(OR\\s+REPLACE\\s+)?PROCEDURE\\s$", Pattern.CASE_INSENSITIVE);

    /**
     * Splits a string into multiple statements by using the ; character,
     * keeping PL/SQL blocks together
     *
     * @param text The string to split.
     * @return the list of splited statements
     */
    public static List<String> split(String text) {
        // Each character is appended before it is inspected, so the ';' or END; that closes a
        // statement stays inside that statement. Leading whitespace after the previous terminator
        // is kept: "a;\nb;" gives "a;" and "\nb;". Empty text gives an empty list.
        List<String> statements = new ArrayList<>();
        StringBuilder currentStatement = new StringBuilder();
        boolean insideSingleQuotes = false;
        boolean insideDoubleQuotes = false;
        boolean insidePlSql = false;
        boolean insideFunction = false;
        int beginEndCount = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            currentStatement.append(c);

            // Non-ASCII characters are kept but never toggle quote state or trigger a keyword
            // check.
            if (c > 127) {
                continue;
            }

            // A doubled '' inside a literal toggles twice, so the quote state is unchanged after
            // it.
            if (c == '\'' && !insideDoubleQuotes) {
                insideSingleQuotes = !insideSingleQuotes;
            } else if (c == '"' && !insideSingleQuotes) {
                insideDoubleQuotes = !insideDoubleQuotes;
            } else if (c == ';' && !insideSingleQuotes && !insideDoubleQuotes && !insidePlSql) {
                statements.add(currentStatement.toString());
                currentStatement.setLength(0);
            } else if (DECLARE_PATTERN.matcher(currentStatement).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
            } else if (FUNCTION_PATTERN.matcher(currentStatement).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
                insideFunction = true;
            } else if (PROCEDURE_PATTERN.matcher(currentStatement).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
                insideFunction = true;
            } else if (BEGIN_PATTERN.matcher(currentStatement).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
                beginEndCount++;
            } else if (END_PATTERN.matcher(currentStatement).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                beginEndCount--;
                if (beginEndCount == 0) {
                    insidePlSql = false;
                    insideFunction = false;
                    statements.add(currentStatement.toString());
                    currentStatement.setLength(0);
                }
            } else if (END_PATTERN2.matcher(currentStatement).find() && insideFunction) {
                beginEndCount = 0;
                insidePlSql = false;
                insideFunction = false;
                statements.add(currentStatement.toString());
                currentStatement.setLength(0);
            }
        }

        // A non-blank tail is trimmed and becomes its own statement. "a; b" yields ["a;", "b"]. A
        // whitespace-only tail is dropped.
        String last = currentStatement.toString().trim();
        if (!last.isEmpty()) {
            statements.add(last);
        }

        return statements;
    }

    /**
     * Find the index of the next ';' character after the cursor position, but
     * only if it is out of ' and " and plsql block
     *
     * @param text The text to search.
     * @param cursor The cursor position.
     * @return The index of the next ';' character after the cursor position, or -1 if not found.
     */
    public static int indexOfSemicolon(String text, int cursor) {
        // Quote state starts as "outside" at cursor. Keyword checks look at the whole prefix
        // text.substring(0, i), including text before the cursor; END; is checked at its own ';',
        // so a line break after it does not hide it. Each step copies that prefix, so cost grows
        // with the square of the text length. A cursor at or past the end returns -1.
        boolean insideSingleQuotes = false;
        boolean insideDoubleQuotes = false;
        boolean insidePlSql = false;
        int beginEndCount = 0;
        for (int i = cursor; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' && !insideDoubleQuotes) {
                insideSingleQuotes = !insideSingleQuotes;
            } else if (c == '"' && !insideSingleQuotes) {
                insideDoubleQuotes = !insideDoubleQuotes;
            } else if (c == ';' && !insideSingleQuotes && !insideDoubleQuotes && !insidePlSql) {
                return i;
            } else if (c == '\n' || c == '\r') {
                // line breaks are skipped
            } else if (DECLARE_PATTERN.matcher(text.substring(0, i)).find()) {
                insidePlSql = true;
            } else if (FUNCTION_PATTERN.matcher(text.substring(0, i)).find()) {
                insidePlSql = true;
            } else if (PROCEDURE_PATTERN.matcher(text.substring(0, i)).find()) {
                insidePlSql = true;
            } else if (BEGIN_PATTERN.matcher(text.substring(0, i)).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
                beginEndCount++;
            } else if (END_PATTERN.matcher(text.substring(0, i + 1)).find() && !insideSingleQuotes && !insideDoubleQuotes) {
                beginEndCount--;
                if (beginEndCount == 0) {
                    insidePlSql = false;
                }
            }
        }

        return -1;
    }

    /**
     * Find the index of the last ';' character before the cursor position, but
     * only if it is out of ' and " and plsql block
     *
     * @param text The text to search.
     * @param cursor The cursor position.
     * @return The index of the last ';' character before the cursor position, or -1 if not found.
     */
    public static int lastIndexOfSemicolon(String text, int cursor) {
        // Scans backward from cursor inclusive, so cursor must be below text.length(). The roles
        // are reversed: END; seen first opens a block and BEGIN closes it, so the ';' of END; is
        // not returned. matches() is case-sensitive, so only uppercase BEGIN and END count.
        boolean insideSingleQuotes = false;
        boolean insideDoubleQuotes = false;
        boolean insidePlSql = false;
        int beginEndCount = 0;
        for (int i = cursor; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == '\'' && !insideDoubleQuotes) {
                insideSingleQuotes = !insideSingleQuotes;
            } else if (c == '"' && !insideSingleQuotes) {
                insideDoubleQuotes = !insideDoubleQuotes;
            } else if (c == ';' && !insideSingleQuotes && !insideDoubleQuotes && !insidePlSql && !text.startsWith("END;", i - 3)) {
                return i;
            } else if (c == '\n' || c == '\r') {
                // line breaks are skipped
            } else if (text.substring(i).matches("(?s)^END;.*") && !insideSingleQuotes && !insideDoubleQuotes) {
                insidePlSql = true;
                beginEndCount++;
            } else if (text.substring(i).matches("(?s)^BEGIN\\b.*") && !insideSingleQuotes && !insideDoubleQuotes) {
                beginEndCount--;
                if (beginEndCount == 0) {
                    insidePlSql = false;
                }
            }
        }

        return -1;
    }

    /**
     * tableAlias goes into the regex unescaped, so it must be a plain identifier. A null alias
     * becomes the literal text "null". Group 1 is "schema." with the dot, group 2 is the schema
     * and group 3 is the table.
     */
    public static Matcher getTableMatcher(String text, String tableAlias) {
        Pattern TABLE_PATTERN = Pattern.compile("\\b((\\w+)\\.)?(\\w+)\\s+\\b" + tableAlias + "\\b");
        // Lines are split on '\n' only, so a table and an alias on different lines never match.
        for (String line : text.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            // PATTERNS tokens act as separators, and only the gaps between them are tested. In
            // "from emp e where", the gap " emp e " is tested, so keywords, literals and numbers
            // never pair up as table and alias.
            Matcher matcher = PATTERNS.matcher(line);
            int prevEnd = 0;
            while (matcher.find()) {
                if (matcher.start() > prevEnd) {
                    Matcher tableMatcher = TABLE_PATTERN.matcher(line.substring(prevEnd, matcher.start()));
                    if (tableMatcher.find()) {
                        // A pair whose schema part equals the alias is skipped, and the search
                        // moves on.
                        if (tableMatcher.group(2) == null || !tableMatcher.group(2).equals(tableAlias)) {
                            return tableMatcher;
                        }
                    }
                }
                prevEnd = matcher.end();
            }
            // The text after the last token gets no schema-equals-alias check.
            if (prevEnd < line.length()) {
                Matcher tableMatcher = TABLE_PATTERN.matcher(line.substring(prevEnd));
                if (tableMatcher.find()) {
                    return tableMatcher;
                }
            }
        }

        return null;
    }

    /**
     * Picks the first line whose end, including its '\n', is at or past cursor. If there is none,
     * or that line is blank, the whole query is used.
     */
    public static Suggestion getSuggestion(String query, int cursor, int columnOffset) {
        Matcher matcher = Pattern.compile("(\n)", Pattern.MULTILINE).matcher(query);
        int start = 0;
        String line = "";
        while (matcher.find()) {
            if (matcher.end() >= cursor) {
                line = query.substring(start, matcher.end());
                break;
            }
            start = matcher.end();
        }

        if (line.isBlank()) {
            line = query;
            start = 0;
        }

        // Matches INSERT INTO [schema.]table(col, col, partial. Group 3 is the word being typed,
        // and the match counts only if it ends exactly at cursor. Example: "insert into hr.emp(id,
        // na" gives "hr", "emp", "na". The matcher runs over the line's region of the query, so its
        // offsets are query offsets, as cursor is.
        Matcher insertMatcher = Pattern.compile("\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?", Pattern.CASE_INSENSITIVE).matcher(query).region(start, start + line.length());
        if (insertMatcher.find() && insertMatcher.end(3) == cursor) {
            Suggestion s = new Suggestion("", columnOffset);
            // Without a schema, group 2 is "" and group 1 is the table.
            if (insertMatcher.group(2) == null || insertMatcher.group(2).isBlank()) {
                s.setTableName(insertMatcher.group(1));
            } else {
                s.setSchemaName(insertMatcher.group(1));
                s.setTableName(insertMatcher.group(2));
            }

            s.setFieldName(insertMatcher.group(3));
            s.setFieldStart(insertMatcher.start(3));
            s.setFieldEnd(insertMatcher.end(3));

            return s;
        }

        // Only the first word ending exactly at cursor produces a suggestion. Matches don't
        // overlap, so at most one can.
        matcher = Pattern.compile("\\b((\\w+)\\.)?(\"?\\w+\"?)").matcher(query);
        while (matcher.find()) {
            if (cursor != matcher.end()) {
                continue;
            }
            // Group 2 is the alias without its dot, null for a plain word, and group 3 the field.
            String datasource = matcher.group(2);
            String fieldName = matcher.group(3);
            Suggestion s = new Suggestion(datasource == null ? "" : datasource, columnOffset);
            s.setFieldName(fieldName);
            s.setFieldStart(matcher.start(3));
            s.setFieldEnd(matcher.end(3));
            Matcher tableMatcher = getTableMatcher(query, datasource);
            if (tableMatcher != null) {
                if (tableMatcher.group(2) == null) {
                    s.setTableName(tableMatcher.group(3));
                } else {
                    s.setSchemaName(tableMatcher.group(2));
                    s.setTableName(tableMatcher.group(3));
                }
            }
            return s;
        }

        return null;
    }

    /**
     * Tries three stages in order: an INSERT column list, then "alias." with an optional partial
     * field or '*', then a bare word that is not a keyword.
     */
    public static Suggestion getSuggestion2(String query, int cursor, int columnOffset) {
        Matcher matcher = Pattern.compile("(\n)", Pattern.MULTILINE).matcher(query);
        int start = 0;
        String line = "";
        while (matcher.find()) {
            if (matcher.end() >= cursor) {
                line = query.substring(start, matcher.end());
                break;
            }
            start = matcher.end();
        }

        if (line.isBlank()) {
            line = query;
            start = 0;
        }

        // The matcher runs over the line's region of the query, so its offsets are query offsets,
        // as cursor is.
        Matcher insertMatcher = Pattern.compile("\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?", Pattern.CASE_INSENSITIVE).matcher(query).region(start, start + line.length());
        if (insertMatcher.find() && insertMatcher.end(3) == cursor) {
            Suggestion s = new Suggestion("", columnOffset);
            // Group 2 can be "" rather than null when no schema is given. "insert into emp(" gives
            // group 1 "emp" and group 2 "", so a blank group 2 means group 1 is the table.
            if (insertMatcher.group(2) == null || insertMatcher.group(2).isBlank()) {
                s.setTableName(insertMatcher.group(1));
            } else {
                s.setSchemaName(insertMatcher.group(1));
                s.setTableName(insertMatcher.group(2));
            }

            s.setFieldName(insertMatcher.group(3));
            s.setFieldStart(insertMatcher.start(3));
            s.setFieldEnd(insertMatcher.end(3));

            return s;
        }

        // A dot is required. Group 3 may be empty, so a cursor right after "e." gives datasource
        // "e" and field "". "e.*" gives field "*".
        matcher = Pattern.compile("\\b((\\w+)\\.)(\\*|\"?\\w*\"?)?").matcher(query);
        while (matcher.find()) {
            if (cursor != matcher.end()) {
                continue;
            }
            String datasource = matcher.group(2);
            String fieldName = matcher.group(3);
            Suggestion s = new Suggestion(datasource, columnOffset);
            s.setFieldName(fieldName);
            s.setFieldStart(matcher.start(3));
            s.setFieldEnd(matcher.end(3));
            // The alias is looked up as "table alias" elsewhere in the query. If nothing is found,
            // the table and schema stay unset.
            Matcher tableMatcher = getTableMatcher(query, datasource);
            if (tableMatcher != null) {
                // In the table matcher, group 2 is the schema without its dot and group 3 is the
                // table.
                if (tableMatcher.group(2) == null) {
                    s.setTableName(tableMatcher.group(3));
                } else {
                    s.setSchemaName(tableMatcher.group(2));
                    s.setTableName(tableMatcher.group(3));
                }
            }
            return s;
        }

        matcher = Pattern.compile("\\b((\\w+)\\.)?(\"?\\w+\"?)").matcher(query);
        while (matcher.find()) {
            if (cursor != matcher.end()) {
                continue;
            }
            String datasource = matcher.group(2);
            String fieldName = matcher.group(3);
            // Only one match can end at cursor, so a keyword there ends in null.
            if (KEYWORDS.stream().anyMatch(x -> x.equalsIgnoreCase(fieldName))) {
                continue;
            }
            // An unqualified word gets "" as datasource, never null.
            if (datasource == null) {
                datasource = "";
            }
            Suggestion s = new Suggestion(datasource, columnOffset);
            s.setFieldName(fieldName);
            s.setFieldStart(matcher.start(3));
            s.setFieldEnd(matcher.end(3));
            return s;
        }

        return null;
    }

    /**
     * The same expression as in getSuggestion but without CASE_INSENSITIVE, so only lowercase
     * "insert into" matches.
     */
    public static Matcher getInsertMatcher(String line) {
        return Pattern.compile("\\binsert\\s+into\\s+\\b(\"?\\w+\"?)?\\.?(\"?\\w*\"?)?\\((?:\"?\\w+\"?,\\s*)*(\\w*)?").matcher(line);
    }
}
