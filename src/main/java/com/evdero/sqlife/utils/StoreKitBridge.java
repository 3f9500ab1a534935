/*
 * Wraps a native StoreKit library behind static methods. The static block loads the library and
 * calls nativeInit once, and AVAILABLE records whether both worked; loadProducts returns an empty
 * list when it is false, while the other public calls throw IllegalStateException. Native replies
 * are text: products come as records joined by ";;" with "|"-separated fields, and purchase and
 * transaction replies are a JSON object. Any reply starting with "ERROR:" becomes an
 * IllegalStateException. A machine id is kept in the keychain under a fixed service and account,
 * and is created on first use.
 */
package com.evdero.sqlife.utils;

import com.evdero.common.utils.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

/** JNI bridge to the native StoreKit library. */
@Slf4j
public final class StoreKitBridge {
    private static final String MACHINE_ID_SERVICE = "com.evdero.sqlife";
    private static final String MACHINE_ID_ACCOUNT = "evdero";
    /**
     * Only UnsatisfiedLinkError leaves this false; any other throwable from loading or nativeInit
     * escapes the static block and fails class initialization.
     */
    private static final boolean AVAILABLE;

    static {
        boolean available = false;
        try {
            System.loadLibrary("StoreKitBridgeJNI");
            nativeInit();
            available = true;
        } catch (UnsatisfiedLinkError e) {
            log.info("StoreKitBridge is not available", e);
        }
        AVAILABLE = available;
    }

    private StoreKitBridge() {
    }

    private static native void nativeInit();

    private static native String nativeLoadProducts(String productIdsCsv);

    private static native String nativePurchase(String productId);

    private static native String nativeCurrentTransaction(String productId);

    private static native boolean nativeKeychainStore(String service, String account, String value);

    private static native String nativeKeychainLoad(String service, String account);

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static List<ProductInfo> loadProducts(String... productIds) {
        if (!AVAILABLE) {
            return List.of();
        }
        // Null and blank ids are dropped and the rest trimmed before joining with commas, so ("
        // a", null, "", "b") gives "a,b". If nothing is left, the method returns an empty list
        // without calling native code.
        String csv = Arrays.stream(productIds)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .reduce((a, b) -> a + "," + b)
                .orElse("");
        if (csv.isEmpty()) {
            return List.of();
        }
        String payload = nativeLoadProducts(csv);
        if (payload == null || payload.isBlank()) {
            return List.of();
        }
        // substring(6) strips the "ERROR:" prefix, so "ERROR: no network" throws with the message
        // "no network".
        if (payload.startsWith("ERROR:")) {
            throw new IllegalStateException(payload.substring(6).trim());
        }
        // Each non-blank ";;"-separated record becomes one ProductInfo, in reply order.
        return Arrays.stream(payload.split(";;"))
                .filter(line -> !line.isBlank())
                .map(ProductInfo::new)
                .toList();
    }

    public static PurchaseResult purchase(String productId) {
        ensureAvailable();
        String payload = nativePurchase(productId);
        return parsePurchaseResult(payload);
    }

    public static Optional<TransactionInfo> getCurrentTransaction(String productId) {
        ensureAvailable();
        String payload = nativeCurrentTransaction(productId);
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        // Only a status of "success" or "active" yields a transaction; any other status gives an
        // empty Optional instead of an exception.
        PurchaseResult result = parsePurchaseResult(payload);
        if (!result.isSuccessful()) {
            return Optional.empty();
        }
        return Optional.of(result.toTransactionInfo());
    }

    public static String getOrCreateSandboxMachineId() {
        ensureAvailable();
        // A stored non-blank id is reused. Otherwise a random UUID is stored and returned, and a
        // failed store throws rather than returning an id that would differ on the next call.
        String value = nativeKeychainLoad(MACHINE_ID_SERVICE, MACHINE_ID_ACCOUNT);
        if (value != null && !value.isBlank()) {
            return value;
        }
        value = UUID.randomUUID().toString();
        if (!nativeKeychainStore(MACHINE_ID_SERVICE, MACHINE_ID_ACCOUNT, value)) {
            throw new IllegalStateException("Failed to store sandbox machine id");
        }
        return value;
    }

    private static void ensureAvailable() {
        if (!AVAILABLE) {
            throw new IllegalStateException("StoreKitBridge is not available");
        }
    }

    private static PurchaseResult parsePurchaseResult(String payload) {
        if (payload == null || payload.isBlank()) {
            // A blank reply becomes an "error" result with only the message set, so purchase
            // returns it instead of throwing, and isSuccessful is false.
            return new PurchaseResult("error", null, null, null, null, null, "Empty response");
        }
        if (payload.startsWith("ERROR:")) {
            throw new IllegalStateException(payload.substring(6).trim());
        }
        Map<String, Object> data = JsonUtils.toObject(payload, new TypeReference<Map<String, Object>>() {
        });
        if (data == null) {
            throw new IllegalStateException("Invalid StoreKit response");
        }
        return new PurchaseResult(
                stringValue(data, "status"),
                stringValue(data, "productId"),
                stringValue(data, "transactionId"),
                stringValue(data, "originalTransactionId"),
                stringValue(data, "appAccountToken"),
                stringValue(data, "environment"),
                stringValue(data, "message")
        );
    }

    /**
     * A missing or null key gives null, and other values become their String.valueOf text, so a
     * JSON number 5 becomes "5".
     */
    private static String stringValue(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public record ProductInfo(String id, String displayName, String displayPrice, String description) {
        public ProductInfo(String line) {
            this(
                    split(line, 0),
                    split(line, 1),
                    split(line, 2),
                    split(line, 3)
            );
        }

        public String displayLabel() {
            // Without a price only the name is shown; the name "Pro" and the price "5" give "Pro -
            // 5".
            if (displayPrice == null || displayPrice.isBlank()) {
                return displayName;
            }
            return displayName + " - " + displayPrice;
        }

        private static String split(String line, int index) {
            // The limit of 4 lets the last field keep any further '|' characters, and missing
            // fields become "", so "id|Name" gives ("id", "Name", "", "").
            String[] parts = line.split("\\|", 4);
            return parts.length > index ? parts[index] : "";
        }
    }

    public record TransactionInfo(
            String productId,
            String transactionId,
            String originalTransactionId,
            String appAccountToken,
            String environment
    ) {
    }

    public record PurchaseResult(
            String status,
            String productId,
            String transactionId,
            String originalTransactionId,
            String appAccountToken,
            String environment,
            String message
    ) {
        public boolean isSuccessful() {
            return "success".equals(status) || "active".equals(status);
        }

        public TransactionInfo toTransactionInfo() {
            return new TransactionInfo(
                    productId,
                    transactionId,
                    originalTransactionId,
                    appAccountToken,
                    environment
            );
        }
    }
}
