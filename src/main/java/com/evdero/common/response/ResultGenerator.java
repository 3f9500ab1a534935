/*
 * Builds failed responses with code 400, the given message and a null payload.
 */
package com.evdero.common.response;

public class ResultGenerator {

    private static final int FAILED_CODE = 400;

    public static <T> Result<T> genFailedResult(String message) {
        Result<T> result = new Result<>();
        result.setCode(FAILED_CODE);
        result.setMessage(message);
        return result;
    }
}
