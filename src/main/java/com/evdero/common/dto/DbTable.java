/*
 * Declares two empty nested static classes, Index and Constraint, and nothing else.
 */
package com.evdero.common.dto;

public class DbTable {

    public static class Index {
    }

    public static class Constraint {
    }
}
