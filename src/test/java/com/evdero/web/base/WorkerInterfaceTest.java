/*
 * Checks that WorkerInterface's default data-file, compile, package and type methods answer with
 * code 400 and a fixed "not supported" message when an implementation leaves them alone.
 */
package com.evdero.web.base;

import com.evdero.common.response.Result;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkerInterfaceTest {

    @Test
    void operationsLeftAloneReportNotSupported() {
        // A worker that implements every abstract method and leaves the default ones alone.
        WorkerInterface worker = (WorkerInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WorkerInterface.class},
                (proxy, method, args) -> method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null);
        String text = "This operation is not supported for this database.";
        // The proxy sends default methods to the interface's own bodies through invokeDefault and
        // returns null for abstract ones, so each of these four calls runs its interface default.
        for (Result<?> result : List.of(worker.getDataFile("s", "users.dbf"), worker.compile("s", null),
                worker.getPackage("s", "hr", "pkg"), worker.getType("s", "hr", "t_address"))) {
            assertEquals(text, result.getMessage());
            assertEquals(400, result.getCode());
        }
    }
}
