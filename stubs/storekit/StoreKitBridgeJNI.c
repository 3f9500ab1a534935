/*
 * Stand-in for StoreKitBridgeJNI, the native library behind
 * com.evdero.sqlife.utils.StoreKitBridge, which speaks to Apple's StoreKit (App Store billing).
 * StoreKit cannot run here, so this library answers as a store where nothing is paid:
 * - products come from the catalog file named by CATALOG_PATH at build time (id|name|price|description);
 * - a purchase never completes: it answers a "cancelled" status;
 * - no product is owned, so there is no current transaction;
 * - the keychain is a file per service and account under ~/.sqlife (Java's user.home).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#ifndef CATALOG_PATH
#define CATALOG_PATH "catalog.txt"
#endif

#define LINE_MAX_LEN 1024

/* Java's user.home, which tests point under target/. */
static char *user_home(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring home = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "user.home"));
    const char *chars = (*env)->GetStringUTFChars(env, home, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, home, chars);
    return copy;
}

/* Copies the catalog line of id into line; 1 when found, 0 when not, -1 when unreadable. */
static int find_product(const char *id, char *line) {
    FILE *catalog = fopen(CATALOG_PATH, "r");
    if (catalog == NULL) {
        return -1;
    }
    size_t id_len = strlen(id);
    int found = 0;
    while (!found && fgets(line, LINE_MAX_LEN, catalog) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        found = strncmp(line, id, id_len) == 0 && line[id_len] == '|';
    }
    fclose(catalog);
    return found;
}

static char *keychain_path(JNIEnv *env, jstring service, jstring account) {
    char *home = user_home(env);
    const char *s = (*env)->GetStringUTFChars(env, service, NULL);
    const char *a = (*env)->GetStringUTFChars(env, account, NULL);
    size_t size = strlen(home) + strlen(s) + strlen(a) + 32;
    char *path = malloc(size);
    snprintf(path, size, "%s/.sqlife", home);
    mkdir(path, 0700);
    snprintf(path, size, "%s/.sqlife/keychain-%s-%s", home, s, a);
    (*env)->ReleaseStringUTFChars(env, service, s);
    (*env)->ReleaseStringUTFChars(env, account, a);
    free(home);
    return path;
}

JNIEXPORT void JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativeInit(JNIEnv *env, jclass cls) {
}

/* The catalog lines of the requested ids, joined with ";;"; ids not in the catalog are left out. */
JNIEXPORT jstring JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativeLoadProducts(JNIEnv *env, jclass cls, jstring ids_csv) {
    const char *csv = (*env)->GetStringUTFChars(env, ids_csv, NULL);
    char *ids = strdup(csv);
    (*env)->ReleaseStringUTFChars(env, ids_csv, csv);
    size_t size = LINE_MAX_LEN, used = 0;
    char *payload = calloc(size, 1);
    char line[LINE_MAX_LEN];
    jstring answer = NULL;
    for (char *save = NULL, *id = strtok_r(ids, ",", &save); id != NULL; id = strtok_r(NULL, ",", &save)) {
        int found = find_product(id, line);
        if (found < 0) {
            answer = (*env)->NewStringUTF(env, "ERROR: cannot read the product catalog " CATALOG_PATH);
            break;
        }
        if (found) {
            size_t need = used + strlen(line) + 3;
            if (need > size) {
                size = need * 2;
                payload = realloc(payload, size);
            }
            used += sprintf(payload + used, "%s%s", used > 0 ? ";;" : "", line);
        }
    }
    if (answer == NULL) {
        answer = (*env)->NewStringUTF(env, payload);
    }
    free(payload);
    free(ids);
    return answer;
}

/* A purchase never completes here: a known product answers a cancelled status. */
JNIEXPORT jstring JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativePurchase(JNIEnv *env, jclass cls, jstring product_id) {
    const char *id = (*env)->GetStringUTFChars(env, product_id, NULL);
    char line[LINE_MAX_LEN];
    char answer[LINE_MAX_LEN + 128];
    int found = find_product(id, line);
    if (found < 0) {
        snprintf(answer, sizeof answer, "ERROR: cannot read the product catalog %s", CATALOG_PATH);
    } else if (!found) {
        snprintf(answer, sizeof answer, "ERROR: unknown product %s", id);
    } else {
        snprintf(answer, sizeof answer,
                 "{\"status\":\"cancelled\",\"productId\":\"%s\",\"message\":\"The purchase was not completed\"}", id);
    }
    (*env)->ReleaseStringUTFChars(env, product_id, id);
    return (*env)->NewStringUTF(env, answer);
}

/* No product is owned. */
JNIEXPORT jstring JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativeCurrentTransaction(JNIEnv *env, jclass cls, jstring product_id) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativeKeychainStore(JNIEnv *env, jclass cls, jstring service, jstring account, jstring value) {
    char *path = keychain_path(env, service, account);
    FILE *file = fopen(path, "w");
    free(path);
    if (file == NULL) {
        return JNI_FALSE;
    }
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int written = fputs(v, file) >= 0;
    (*env)->ReleaseStringUTFChars(env, value, v);
    return fclose(file) == 0 && written ? JNI_TRUE : JNI_FALSE;
}

/* The stored value, or null when none is stored. */
JNIEXPORT jstring JNICALL Java_com_evdero_sqlife_utils_StoreKitBridge_nativeKeychainLoad(JNIEnv *env, jclass cls, jstring service, jstring account) {
    char *path = keychain_path(env, service, account);
    FILE *file = fopen(path, "r");
    free(path);
    if (file == NULL) {
        return NULL;
    }
    char value[LINE_MAX_LEN] = "";
    if (fgets(value, sizeof value, file) == NULL) {
        value[0] = '\0';
    }
    fclose(file);
    return (*env)->NewStringUTF(env, value);
}
