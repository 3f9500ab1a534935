package com.evdero.common.dto;

import lombok.Data;

/**
 * Connection settings. dbType "01" is Oracle; dbKeepAlive is the keep-alive interval in seconds.
 */
@Data
public class DbCfg {
    private String dbType;
    private Integer dbKeepAlive;
}
