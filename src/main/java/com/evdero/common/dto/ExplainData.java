package com.evdero.common.dto;

import java.util.List;

import lombok.Data;

/**
 * An execution plan: its plain text and its rows, for Oracle or PostgreSQL. A row's depth counts
 * from 0 for the top plan row.
 */
@Data
public class ExplainData {
    private String plainText;
    private List<OraDetail> oraDetails;
    private List<PgDetail> pgDetails;

    @Data
    public static class OraDetail {
        private Integer id;
        private String operation;
        private String options;
        private String objectOwner;
        private String objectName;
        private String objectType;
        private String optimizer;
        private Integer cost;
        private Integer cardinality;
        private Integer bytes;
        private int depth;
    }

    @Data
    public static class PgDetail {
        private String nodeType;
        private Boolean parallelAware;
        private Boolean asyncCapable;
        private String joinType;
        private String relationName;
        private String alias;
        private Double startupCost;
        private Double totalCost;
        private Long planRows;
        private int depth;
    }
}
