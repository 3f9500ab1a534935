package com.evdero.common.utils;

import lombok.Getter;
import lombok.Setter;

/**
 * Program-wide state. closing is set once the program has begun to close.
 */
public class ContextUtils {

    @Getter
    @Setter
    private static volatile boolean closing;
}
