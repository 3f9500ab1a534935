package com.evdero.common.enums;

import lombok.Getter;

/**
 * How long a shared result stays reachable. The i18n suffix names its bundle key
 * Share.duration.&lt;i18n&gt;.
 */
@Getter
public enum ShareDuration {
    ONCE("once"),
    ONE_HOUR("oneHour"),
    ONE_DAY("oneDay"),
    ONE_WEEK("oneWeek");

    private final String i18n;

    ShareDuration(String i18n) {
        this.i18n = i18n;
    }
}
