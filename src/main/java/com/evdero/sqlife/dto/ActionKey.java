package com.evdero.sqlife.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An editor action and the key combination mapped to it.
 */
@Data
@AllArgsConstructor
public class ActionKey {
    private String action;
    private String key;
}
