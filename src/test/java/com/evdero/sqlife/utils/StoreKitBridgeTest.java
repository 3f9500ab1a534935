/*
 * Calls StoreKitBridge's static API for product loading, purchase, the current transaction, the
 * sandbox machine id and error answers. It expects the pro and tip products to exist, nothing to
 * be bought yet, and "unknown" to be answered with an error.
 */
package com.evdero.sqlife.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreKitBridgeTest {

    @Test
    void productsComeBackForTheRequestedIds() {
        assertTrue(StoreKitBridge.isAvailable());
        // Ids are trimmed and the null is skipped. "unknown" is dropped without an error, and the
        // requested order is kept.
        List<StoreKitBridge.ProductInfo> products =
                StoreKitBridge.loadProducts(" com.evdero.sqlife.pro", null, "com.evdero.sqlife.tip ", "unknown");
        assertEquals(List.of("com.evdero.sqlife.pro", "com.evdero.sqlife.tip"), products.stream().map(StoreKitBridge.ProductInfo::id).toList());
        // The label combines the product name and its price. A missing description comes back as
        // an empty string.
        assertEquals("SQLife Pro - $29.99", products.get(0).displayLabel());
        assertEquals("", products.get(1).description());
    }

    @Test
    void nothingIsBought() {
        StoreKitBridge.PurchaseResult result = StoreKitBridge.purchase("com.evdero.sqlife.pro");
        assertFalse(result.isSuccessful());
        assertEquals("com.evdero.sqlife.pro", result.productId());
        // A failed purchase leaves no current transaction for the product.
        assertTrue(StoreKitBridge.getCurrentTransaction("com.evdero.sqlife.pro").isEmpty());
    }

    @Test
    void theSandboxMachineIdIsCreatedOnce() throws Exception {
        // The id is stored as a file under ~/.sqlife. Deleting it first forces creation, and the
        // second call must return the stored value.
        Path stored = Path.of(System.getProperty("user.home"), ".sqlife", "keychain-com.evdero.sqlife-evdero");
        Files.deleteIfExists(stored);
        String id = StoreKitBridge.getOrCreateSandboxMachineId();
        assertEquals(id, Files.readString(stored));
        assertEquals(id, StoreKitBridge.getOrCreateSandboxMachineId());
    }

    @Test
    void anErrorAnswerThrowsItsMessage() {
        // Unlike loadProducts, purchase turns the error answer for "unknown" into an
        // IllegalStateException carrying its message.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> StoreKitBridge.purchase("unknown"));
        assertEquals("unknown product unknown", error.getMessage());
    }
}
