/*
 * An empty class: it declares no fields, methods or constructors.
 */
package com.evdero.common.dto.oracle;

public class DbType {
}
