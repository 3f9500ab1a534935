package com.evdero.sqlife.dto;

import lombok.Data;

/**
 * What completion should look up at the cursor: the field being typed, its place, and the table
 * it belongs to when known.
 */
@Data
public class Suggestion {
    private final String datasource;
    private final int columnOffset;
    private String schemaName;
    private String tableName;
    private String fieldName;
    private int fieldStart;
    private int fieldEnd;
}
