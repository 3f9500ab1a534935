/*
 * A response made of an int status code, a message and a typed payload.
 */
package com.evdero.common.response;

import lombok.Data;

@Data
public class Result<T> {
    private int code;
    private String message;
    private T data;
}
